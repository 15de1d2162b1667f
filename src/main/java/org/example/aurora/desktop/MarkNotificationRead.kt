/*
 * Marks a notification read through the MemberClient, then removes it from the observed list only
 * after that call returns.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun markNotificationRead(
    member: MemberClient,
    notification: JsonObject,
    notifications: MutableState<List<JsonObject>>
) {
    member.markProblemNotificationRead(notification)
    notifications.value = notifications.value - notification
}
