package org.example.aurora.desktop

import java.util.UUID
import kotlinx.serialization.Serializable
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.Video

// One row in the saved-video library. `received`/`total` track progress and `status`
// starts out as "queued"; `note` carries extra text about the row.
@Serializable
data class SavedVideo(
    val id: String = UUID.randomUUID().toString(),
    val owner: String,
    // Metadata stored with the row.
    val meta: Meta,
    val video: Video?,
    val status: String = "queued",
    val received: Long = 0L,
    val total: Long = 0L,
    val note: String = "",
    // Subtitle tracks stored with the row.
    val subtitles: List<Subtitle> = emptyList(),
    // The add-on stream and the add-on it came from, if known.
    val sourceStream: Stream? = null,
    val sourceAddon: Addon? = null,
    // Identity of the partially saved file; empty when not set.
    val partialIdentity: String = "",
)
