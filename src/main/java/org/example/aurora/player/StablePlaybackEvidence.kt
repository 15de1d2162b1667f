/*
 * Classifies playback from periodic samples: slow after ten seconds of continuous buffering,
 * stable after two minutes of smooth playing with margin at least 1.5.
 */
package org.example.aurora.player

internal class StablePlaybackEvidence {
    var playedMs = 0L
        private set
    private var previous: Long? = null
    private var stalledAt: Long? = null
    var reported = false

    fun reset() {
        playedMs = 0
        previous = null
        stalledAt = null
    }

    // Returns "slow" after a long buffering stall, "stable" once enough smooth playback has accumulated.
    fun sample(now: Long, playing: Boolean, buffering: Boolean, margin: Double): String? {
        // Gaps are clamped to 0..1500 ms, so the first sample or a long pause between samples adds
        // little.
        val elapsed = previous?.let { (now - it).coerceIn(0, 1500) } ?: 0
        previous = now
        if (reported) return null
        if (buffering) {
            playedMs = 0
            // The first buffering sample sets stalledAt; buffering from 5000 through 15000 gives
            // slow.
            if (now - (stalledAt ?: now.also { stalledAt = it }) >= 10_000L) return "slow"
            return null
        }
        stalledAt = null
        when {
            playing && margin >= 1.5 -> playedMs += elapsed
            playing -> playedMs = 0
        }
        if (playedMs < 120_000L) return null
        return "stable"
    }
}
