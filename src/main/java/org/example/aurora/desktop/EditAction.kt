package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Opens the limits editor for one row, starting from its current limits (1 when absent).
 */
internal class EditAction(
    private val row: JsonObject,
    private val edit: MutableState<JsonObject?>,
    private val devices: MutableState<Int>,
    private val profiles: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        devices.value = row["maxDevices"]?.jsonPrimitive?.intOrNull ?: 1
        profiles.value = row["maxProfiles"]?.jsonPrimitive?.intOrNull ?: 1
        edit.value = row
    }
}
