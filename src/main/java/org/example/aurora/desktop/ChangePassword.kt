package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun changePassword(
    member: MemberClient,
    current: MutableState<String>,
    next: MutableState<String>,
    confirmation: MutableState<String>,
) {
    member.request(
        "v1/account/password",
        buildJsonObject {
            put("currentPassword", current.value)
            put("newPassword", next.value)
        },
    )
    // Confirmation is never sent, only cleared. If the request throws, all three fields keep their
    // values.
    current.value = ""
    next.value = ""
    confirmation.value = ""
}
