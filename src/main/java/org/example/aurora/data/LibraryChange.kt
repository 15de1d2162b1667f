package org.example.aurora.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID

/**
 * key is computed, not serialized; as a JSON array, values containing separators can't collide.
 * Decoding without opId yields a fresh random UUID.
 */
@Serializable
data class LibraryChange(
    val kind: String,
    val type: String,
    val id: String,
    val videoId: String = "",
    val addonId: String = "",
    val metaJson: String,
    val position: Long = 0,
    val duration: Long = 0,
    val deleted: Boolean = false,
    val baseRevision: Long = 0,
    val revision: Long = 0,
    val importOnly: Boolean = false,
    /** Random per change unless supplied. */
    val opId: String = UUID.randomUUID().toString(),
) {
    /** Identity fields (kind, type, id, videoId) as a JSON array string. */
    val key: String
        get() = JsonArray(listOf(kind, type, id, videoId).map(::JsonPrimitive)).toString()
}
