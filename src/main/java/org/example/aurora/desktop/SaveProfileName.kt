/*
 * Renames a profile to the name field's value and leaves the field unchanged.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

private suspend fun saveProfileName(
    member: MemberClient,
    profile: Profile,
    name: MutableState<String>,
) {
    member.renameProfile(profile.id, name.value)
}
