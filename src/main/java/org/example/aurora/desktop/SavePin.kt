package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun savePin(
    member: MemberClient,
    profile: Profile,
    oldPin: MutableState<String>,
    pin: MutableState<String>,
) {
    member.request(
        "v1/profiles/${profile.id}/pin",
        buildJsonObject {
            put("oldPin", oldPin.value)
            put("pin", pin.value)
        },
    )
    // Both fields are cleared only on success, so a failed request leaves them for retry.
    pin.value = ""
    oldPin.value = ""
}
