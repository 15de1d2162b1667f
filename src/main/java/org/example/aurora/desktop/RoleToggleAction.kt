package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Promotes a user to admin, or demotes an admin, through the panel's shared action, so the list
 * reloads after a success.
 */
internal class RoleToggleAction(
    private val member: MemberClient,
    private val row: JsonObject,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val revision: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        val role = if (row.getValue("role").jsonPrimitive.content == "admin") "user" else "admin"
        scope.action(busy, error, revision) {
            member.request("v1/admin/users/${row.getValue("id").jsonPrimitive.content}/role", buildJsonObject { put("role", role) })
        }
    }
}
