/*
 * Sizes startup reads for one locally referenced file, seeding a prefetch size from cached media
 * and caching media once it has been inspected. Call inspect() before remember(), since remember()
 * does nothing until inspect() has returned.
 */
package org.example.aurora.desktop

import org.example.aurora.player.StartupMedia
import org.example.aurora.player.SustainableStartup
import org.example.aurora.player.VerifiedStartupMediaCache
import org.example.aurora.player.requireStartupAudio

internal class LocalReferenceStartupPlan(
    private val cache: VerifiedStartupMediaCache,
    private val hash: String,
    private val index: Int,
    val length: Long,
    private val proven: Boolean,
) {
    private val remembered = cache.get(hash, index, length)
    /**
     * Null when nothing is cached for this hash, index and length.
     */
    val prefetchBytes = remembered?.let {
        SustainableStartup(length, it.durationMs, 0L, proven).bufferBytes
    }
    private var inspected: StartupMedia? = null

    fun inspect(current: StartupMedia, original: String?): SustainableStartup {
        // The stale entry is removed before the audio check, so it is dropped even if that check
        // throws.
        if (remembered != null && remembered != current) cache.remove(hash, index)
        requireStartupAudio(original, current.audio)
        return SustainableStartup(length, current.durationMs, 0L, proven).also { inspected = current }
    }

    fun remember() {
        inspected?.let { cache.put(hash, index, length, it) }
    }
}
