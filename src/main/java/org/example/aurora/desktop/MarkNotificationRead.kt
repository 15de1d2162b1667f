package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun markNotificationRead(
    member: MemberClient,
    notification: JsonObject,
    notifications: MutableState<List<JsonObject>>
) {
    member.request(
        "v1/problems/${notification.getValue("id").jsonPrimitive.content}/read",
        data = buildJsonObject { put("revision", notification.getValue("revision")) }
    )
    notifications.value = notifications.value - notification
}
