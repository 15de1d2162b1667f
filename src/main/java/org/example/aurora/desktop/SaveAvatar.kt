package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun saveAvatar(
    member: MemberClient,
    profile: Profile,
    avatar: MutableState<String?>,
    oldPin: MutableState<String>,
) {
    member.request(
        "v1/profiles/${profile.id}/avatar",
        buildJsonObject {
            // A null avatar is sent as JSON null.
            put("avatar", avatar.value)
            put("pin", oldPin.value)
        },
    )
    // Cleared only after the request returns; if it throws, the PIN stays filled.
    oldPin.value = ""
}
