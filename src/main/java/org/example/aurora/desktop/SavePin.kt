/*
 * Sends the old and new PIN for a profile, then clears both fields once the call returns.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

private suspend fun savePin(
    member: MemberClient,
    profile: Profile,
    oldPin: MutableState<String>,
    pin: MutableState<String>,
) {
    member.setProfilePin(profile.id, oldPin.value, pin.value)
    pin.value = ""
    oldPin.value = ""
}
