/*
 * Fetches the member's session and overwrites the shared session state.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal suspend fun refreshSession(member: MemberClient, session: MutableState<Session?>) {
    session.value = member.session()
}
