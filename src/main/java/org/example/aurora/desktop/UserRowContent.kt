/*
 * Renders one user entry as a Compose row built from a JSON object. The class holds the row data
 * plus mutable states owned by the caller. Calling it as a composable reads the username, online,
 * active and role fields and lays them out. Non-admin rows also get a role button backed by
 * RoleToggleAction and an edit button backed by EditAction, both disabled while busy is true.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The MutableState fields are handed on to the actions, so changes they make show up in the
 * caller's state.
 */
internal class UserRowContent(
    private val row: JsonObject,
    private val scope: CoroutineScope,
    private val member: MemberClient,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val revision: MutableState<Int>,
    private val edit: MutableState<JsonObject?>,
    private val devices: MutableState<Int>,
    private val profiles: MutableState<Int>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // weight(1f) gives the name column the leftover width, which pushes the status text
            // and buttons to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // getValue throws if "username" is absent, and "active" and "role" behave the same
                // way. A missing or non-boolean "online" shows Offline.
                Text(row.getValue("username").jsonPrimitive.content, style = MaterialTheme.typography.titleMedium)
                Text(if (row["online"]?.jsonPrimitive?.booleanOrNull == true) "Online" else "Offline")
            }
            Text(if (row.getValue("active").jsonPrimitive.boolean) "Ativo" else "Inativo")
            if (row.getValue("role").jsonPrimitive.content == "admin") Text("Administrador") else {
                // Keyed on scope, member and row, so a new row object or client builds a fresh
                // action. The state holders are captured when the action is built.
                val toggle = remember(scope, member, row) {
                    RoleToggleAction(member, row, scope, busy, error, revision)
                }
                OutlinedButton(toggle, enabled = busy.value.not(), modifier = Modifier.focusRing()) { Text(if (row.getValue("role").jsonPrimitive.content == "admin") "Rebaixar" else "Promover") }
                // Keyed only on row, so edit, devices and profiles are taken from the composition
                // that first built the action for this row.
                val open = remember(row) { EditAction(row, edit, devices, profiles) }
                TextButton(open, enabled = busy.value.not(), modifier = Modifier.focusRing()) { Text("Editar") }
            }
        }
    }
}
