/*
 * Races up to three coroutine lanes over a bounded, ordered set of startup candidates and returns
 * the first one whose preparation completes, cancelling every other candidate. Candidates with a
 * reusable session or matching `preferred` are split into a shared favorites deque, and the rest
 * go into a shared queue that all lanes drain. Discovery preparation gives up early on a slow
 * candidate when something else is still waiting. A separate helper maps collected failure reason
 * codes to a user-facing message.
 */
package org.example.aurora.player

import java.io.IOException
import java.util.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun <T : StartupCandidate> raceDeviceSources(
    candidates: List<T>,
    timeoutMillis: Long = 100_000L,
    preferred: (T) -> Boolean = { false },
    release: suspend (T) -> Unit = {}
): T? = supervisorScope {
    require(candidates.isNotEmpty())
    // The stable sort puts reusable-session candidates first and keeps their input order; anything
    // past the ninth is never tried but is still cancelled in the finally block.
    val bounded = candidates.sortedByDescending { it.hasReusableSession() }.take(9)
    // At most two favorites, taken in sorted order, so reusable sessions win over merely preferred
    // candidates.
    val favorites = ArrayDeque(bounded.filter { it.hasReusableSession() || preferred(it) }.take(2))
    val queue = ArrayDeque(bounded.filterNot(favorites::contains))
    val fallbackReady = CompletableDeferred<Unit>()
    // With no favorites there is no head start to wait for, so lane waits end at once.
    if (favorites.isEmpty()) fallbackReady.complete(Unit)
    var accepting = true
    var winner: T? = null
    try {
        // Lane 0 starts on the favorites right away; lane 2 only probes the queue as a discovery lane.
        val lanes = List(minOf(3, candidates.size)) {
            // Lane count is min(3, size): a single candidate gets only the preferred lane 0, and
            // two candidates get no discovery lane.
            DeviceStartupLane(
                accepting = { accepting },
                favorites = favorites,
                queue = queue,
                fallbackReady = fallbackReady,
                release = release,
                preferredLane = it == 0,
                discoveryLane = it == 2
            )
        }
        // The block passed here stops lanes from taking new candidates and reports whether any
        // active candidate is still progressing; the result's `selected` is asserted non-null.
        winner = raceStartup(lanes, timeoutMillis, 30_000L) {
            accepting = false
            lanes.any { it.hasRecentStartupProgress() }
        }.selected!!
        winner
    } finally {
        // This runs on success, failure or cancellation; with no winner, every candidate is
        // cancelled.
        candidates.filter { it !== winner }.forEach { it.cancel() }
    }
}

/**
 * Waits up to 12 s, then fails with `discovery_timeout` only if an alternative exists and the
 * candidate shows neither metadata nor recent progress; otherwise it keeps waiting without a
 * limit.
 */
internal suspend fun prepareDiscoveryStartup(candidate: StartupCandidate, hasAlternative: () -> Boolean) {
    supervisorScope {
        val preparation = async { candidate.prepareStartup() }
        try {
            // On timeout `withTimeoutOrNull` yields null, which is not `true`.
            if (withTimeoutOrNull(12_000L) { preparation.await(); true } != true) {
                if (hasAlternative() && !candidate.hasPreparedMetadata() && !candidate.hasRecentStartupProgress()) {
                    throw IOException("discovery_timeout")
                }
                preparation.await()
            }
        } catch (e: Throwable) {
            // The candidate is cancelled only while its preparation is still running, then the job
            // is joined before the error propagates.
            if (!preparation.isCompleted) candidate.cancel()
            preparation.cancelAndJoin()
            throw e
        }
        if (!preparation.isCompleted) candidate.cancel()
        preparation.cancelAndJoin()
    }
}

/**
 * Checks run in order: e.g. ["space","space"] gives the first message, ["space","buffer_timeout"]
 * the second, and an empty collection the last.
 */
internal fun deviceStartupFailureMessage(reasons: Collection<String>, availableMb: Long): String =
    when {
        reasons.isNotEmpty() && reasons.all { it == "space" } ->
            "Não há espaço livre suficiente para preparar as fontes testadas. Disponível: $availableMb MB. Liberte espaço ou escolha um ficheiro menor."
        "space" in reasons ->
            "Algumas fontes não couberam no espaço livre e outras falharam na ligação ou preparação. Disponível: $availableMb MB. Tente novamente ou escolha outra qualidade."
        reasons.isNotEmpty() && reasons.all { it == "original_missing" || it == "audio_unavailable" } ->
            "As fontes testadas não têm o áudio necessário. Escolha outra qualidade."
        reasons.any { it == "insufficient_rate" || it == "buffer_timeout" } ->
            "Foram encontradas fontes, mas não forneceram vídeo à velocidade necessária. Tente novamente, escolha outra qualidade ou faça download para ver depois."
        else -> "Foram encontradas fontes, mas não foi possível ligar ou preparar o vídeo. Tente novamente ou escolha outra qualidade."
    }
