/*
 * Checks when StablePlaybackEvidence reports stable or slow from per-second samples, and how
 * playedMs accumulates.
 */
package org.example.aurora.player

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class StablePlaybackEvidenceTest {
    /** Samples every second over [from, to]; returns the first (time, outcome) reported. */
    private fun StablePlaybackEvidence.run(from: Long, to: Long, playing: Boolean = true, buffering: Boolean = false, margin: Double = 1.5) =
        (from..to step 1_000).firstNotNullOfOrNull { t -> sample(t, playing, buffering, margin)?.let { t to it } }

    @Test
    fun stableOnlyAfter120sPlayedAtMargin15() {
        val e = StablePlaybackEvidence()
        assertNull(e.run(0, 60_000))
        assertNull(e.run(61_000, 90_000, playing = false))
        assertEquals(60_000L, e.playedMs)
        // A margin of 1.49, below 1.5, resets played time to zero.
        assertNull(e.sample(91_000, true, false, 1.49))
        assertEquals(0L, e.playedMs)
        // 211,000 − 91,000 = 120,000 ms played since the reset, and that is the first point where
        // stable is reported.
        assertEquals(211_000L to "stable", e.run(92_000, 300_000))
        val gap = StablePlaybackEvidence()
        assertNull(gap.run(0, 0))
        assertNull(gap.run(200_000, 200_000))
        // A 200 s gap between samples adds only 1,500 ms.
        assertEquals(1_500L, gap.playedMs)
    }

    @Test
    fun slowAfterTenSecondStall() {
        val e = StablePlaybackEvidence()
        assertNull(e.run(0, 30_000))
        // Buffering resets played time as well.
        assertNull(e.run(31_000, 35_000, buffering = true))
        assertEquals(0L, e.playedMs)
        assertNull(e.run(36_000, 36_000))
        // Buffering from 37,000 ms reports slow at 47,000 ms, ten seconds into the stall. Once
        // reported is set, nothing more is returned.
        assertEquals(47_000L to "slow", e.run(37_000, 60_000, buffering = true))
        e.reported = true
        assertNull(e.run(61_000, 80_000, buffering = true))
    }
}
