/*
 * Submits a password change, then clears the entry fields.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

private suspend fun changePassword(
    member: MemberClient,
    current: MutableState<String>,
    next: MutableState<String>,
    confirmation: MutableState<String>,
) {
    member.changeCredentials(current.value, next.value)
    // Skipped if the call throws, so the typed values survive a failure.
    current.value = ""
    next.value = ""
    confirmation.value = ""
}
