package org.example.aurora.desktop

import kotlinx.serialization.Serializable
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

/** How far someone has got into a title. Enough to seek back. */
@Serializable
data class WatchEntry(
    val owner: String,
    val meta: Meta,
    val video: Video?,
    val position: Long,
    val duration: Long,
    val updated: Long = System.currentTimeMillis(),
) {
    /** One entry per owner, title and video. */
    val key: String get() = "$owner/${meta.type}/${meta.id}/${video?.id.orEmpty()}"
    /** Resumable unless not started or within two seconds of the end. */
    val canContinue: Boolean get() = position > 0 && (duration <= 0 || position < duration - 2000)
}
