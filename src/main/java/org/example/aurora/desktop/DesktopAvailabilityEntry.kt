/*
 * Serializable record pairing a meta with an optional video and timestamps; the id defaults to a
 * fresh random UUID.
 */
package org.example.aurora.desktop

import java.util.UUID

import kotlinx.serialization.Serializable

import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

@Serializable
data class DesktopAvailabilityEntry(
    val id: String = UUID.randomUUID().toString(),
    val meta: Meta,
    val video: Video?,
    val checkedAt: Long,
    val availableAt: Long = 0
)
