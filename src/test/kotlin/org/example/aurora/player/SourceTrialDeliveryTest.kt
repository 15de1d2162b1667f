/*
 * Checks the proof-margin rule and when SourceTrialDelivery sends a result. The test injects a
 * clock, an id source and a sender that records each call.
 */
package org.example.aurora.player

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceTrialDeliveryTest {
    @Test
    fun proofMarginRaisedTo15OnlyWith30sBuffered() {
        // With 29,999 ms buffered the margin stays 1.2. At 30,000 ms it rises to 1.5, and a margin
        // already at 2.0 is not lowered.
        assertEquals(1.2, playbackProofMargin(1.2, 29_999))
        assertEquals(1.5, playbackProofMargin(1.2, 30_000))
        assertEquals(2.0, playbackProofMargin(2.0, 30_000))
    }

    @Test
    fun stableSentOnlyAfter120sSinceAcknowledgementAndOnce() = runBlocking {
        var now = 1_000L
        val sent = mutableListOf<List<Any>>()
        val trial = SourceTrialDelivery({ now }, { "t1" }) { id, outcome, played, margin, start -> sent += listOf(id, outcome, played, margin, start); true }
        trial.begin()
        now = 91_000
        // 90 s after begin is too early, so nothing is sent.
        assertFalse(trial.result("stable", 200_000, 1.6, 3_000))
        now = 131_000
        // At 130 s it sends, reporting the 130,000 ms since begin rather than the 200,000 passed
        // in. The next result returns true without sending again.
        assertTrue(trial.result("stable", 200_000, 1.6, 3_000))
        assertTrue(trial.result("slow", 1, 0.5, 1))
        assertEquals(listOf(listOf("t1", "stable", 130_000L, 1.6, 3_000L)), sent)
        val slow = SourceTrialDelivery({ now }, { "t2" }) { id, outcome, played, _, _ -> sent += listOf(id, outcome, played); true }
        // Without begin, a slow result is sent at once with 0 played.
        assertTrue(slow.result("slow", 10_000, 0.8, 5_000))
        assertEquals(listOf("t2", "slow", 0L), sent.last())
    }
}
