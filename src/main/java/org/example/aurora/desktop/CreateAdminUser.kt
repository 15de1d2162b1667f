/*
 * Sends a create-user request built from the form's username, password and active values, then
 * clears the password and sets create to false.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun createAdminUser(
    member: MemberClient,
    username: MutableState<String>,
    password: MutableState<String>,
    active: MutableState<Boolean>,
    create: MutableState<Boolean>,
) {
    member.request("v1/admin/users", buildJsonObject {
        put("username", username.value)
        put("password", password.value)
        put("active", active.value)
    })
    // Runs only if request returns normally, so a thrown failure keeps the password and create
    // state unchanged.
    password.value = ""
    create.value = false
}
