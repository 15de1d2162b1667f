/*
 * Holds the serializable desktop library snapshot, where every field defaults to false, zero or an
 * empty list.
 */
package org.example.aurora.desktop

import kotlinx.serialization.Serializable
import org.example.aurora.addons.Meta
import org.example.aurora.data.LibraryChange

@Serializable
data class DesktopLibraryState(
    val seeded: Boolean = false,
    val cursor: Long = 0,
    val favorites: List<Meta> = emptyList(),
    val progress: List<WatchEntry> = emptyList(),
    val pending: List<LibraryChange> = emptyList(),
)
