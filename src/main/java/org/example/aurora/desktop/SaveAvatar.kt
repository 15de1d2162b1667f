/*
 * Sends a profile's avatar with the old PIN, then clears the PIN.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

private suspend fun saveAvatar(
    member: MemberClient,
    profile: Profile,
    avatar: MutableState<String?>,
    oldPin: MutableState<String>,
) {
    member.updateProfileAvatar(profile.id, avatar.value, oldPin.value)
    // Not reached if the update throws.
    oldPin.value = ""
}
