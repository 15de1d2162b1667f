/*
 * Sends the devices and profiles limits for the user named by the row's id, then clears edit once
 * the request returns.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun updateAdminLimits(
    member: MemberClient,
    row: JsonObject,
    devices: MutableState<Int>,
    profiles: MutableState<Int>,
    edit: MutableState<JsonObject?>,
) {
    // getValue throws if the row has no id, and jsonPrimitive throws if id is not a primitive;
    // either way no request is sent and edit stays set.
    member.request("v1/admin/users/${row.getValue("id").jsonPrimitive.content}/limits", buildJsonObject {
        put("maxDevices", devices.value)
        put("maxProfiles", profiles.value)
    })
    edit.value = null
}
