package org.example.aurora.desktop

import kotlinx.serialization.Serializable
import org.example.aurora.data.LibraryChange

/**
 * The member service's answer to one library sync round: its cursor, whether more pages follow,
 * the opIds it took, the sent changes as it resolved them, and the changes from other devices.
 */
@Serializable
internal data class LibraryReply(
    val cursor: Long,
    val more: Boolean = false,
    val acknowledged: List<String> = emptyList(),
    val resolved: List<LibraryChange> = emptyList(),
    val changes: List<LibraryChange> = emptyList(),
)
