/*
 * Checks the startup race helpers using FakeCandidate, which waits its delay, then either succeeds
 * or throws StartupRejected("space"), and records whether it was cancelled. The tests vary the
 * delays to decide who finishes first. Afterwards they inspect the cancelled flags, the release
 * callbacks and the failure messages.
 */
package org.example.aurora.player

import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

private class FakeCandidate(val ms: Long, val fail: Boolean = false) : StartupCandidate {
    var cancelled = false
    override suspend fun prepareStartup() {
        delay(ms)
        if (fail) throw StartupRejected("space")
    }
    override fun cancel() { cancelled = true }
}

class StartupRaceTest {
    @Test
    fun firstSuccessWinsAndOnlyLosersAreCancelled() = runBlocking {
        val failing = FakeCandidate(10, fail = true)
        val winner = FakeCandidate(60)
        val slow = FakeCandidate(5_000)
        // The 10 ms candidate is rejected, so the 60 ms one wins while the 5 s one is still
        // running.
        assertSame(winner, raceStartup(listOf(failing, slow, winner)))
        // Both the rejected candidate and the slow one are cancelled; only the winner is not.
        assertEquals(listOf(true, false, true), listOf(failing, winner, slow).map { it.cancelled })
    }

    @Test
    fun allRejectedFailsWithStartupCode() {
        val error = assertThrows(IOException::class.java) {
            runBlocking { raceStartup(listOf(FakeCandidate(10, true), FakeCandidate(20, true))) }
        }
        // The exception is exactly IOException, not a subclass.
        assertEquals(IOException::class.java, error.javaClass)
        assertEquals("startup", error.message)
    }

    @Test
    fun timeoutEndsRaceUnlessProgressEarnsGrace() {
        val stalled = FakeCandidate(10_000)
        // With a 50 ms limit, the 10 s candidate times out and is cancelled.
        assertThrows(TimeoutCancellationException::class.java) { runBlocking { raceStartup(listOf(stalled), 50) } }
        assertEquals(true, stalled.cancelled)
        val late = FakeCandidate(200)
        // With 2,000 as the third argument and a progress check that always returns true, the 200
        // ms candidate wins past the 50 ms limit.
        assertSame(late, runBlocking { raceStartup(listOf(late), 50, 2_000) { true } })
    }

    @Test
    fun withoutPreferredSourcesUpToThreeAlternativesRace() = runBlocking {
        val alternatives = List(4) { FakeCandidate(20L + it) }
        // With four alternatives of 20 to 23 ms and no preferred sources, the fastest one, which
        // is also first, wins.
        assertSame(alternatives[0], racePreferred(emptyList(), alternatives))
    }
}

class DeviceStartupFallbackTest {
    @Test
    fun aCandidateStillPreparingWhenAnotherLaneWinsIsReleased() = runBlocking {
        val winner = FakeCandidate(50)
        val slow = FakeCandidate(5_000)
        val released = mutableListOf<StartupCandidate>()
        assertSame(winner, raceDeviceSources(listOf(winner, slow), release = { released += it }))
        // Only the candidate still preparing when the winner finished is passed to release, and it
        // is also cancelled.
        assertEquals(listOf(slow), released)
        assertTrue(slow.cancelled)
    }

    @Test
    fun failureMessageFollowsReasonPriority() {
        assertEquals(
            "Não há espaço livre suficiente para preparar as fontes testadas. Disponível: 512 MB. Liberte espaço ou escolha um ficheiro menor.",
            deviceStartupFailureMessage(listOf("space", "space"), 512),
        )
        fun message(vararg reasons: String) = deviceStartupFailureMessage(reasons.toList(), 1)
        // Space mixed with another reason gives a different message from space alone.
        assertTrue(message("space", "buffer_timeout").startsWith("Algumas fontes não couberam"))
        assertTrue(message("original_missing", "audio_unavailable").startsWith("As fontes testadas não têm o áudio"))
        assertTrue(message("insufficient_rate", "connect").contains("não forneceram vídeo"))
        assertTrue(message().contains("não foi possível ligar"))
    }
}
