/*
 * Builds per-quality source lists padded with backup choices, races startup candidates while
 * making sure the ones that do not win get released, and turns failure reason codes into
 * user-facing Portuguese messages. qualitySourcesWithFallback takes primary groups from a
 * qualitySources pass that uses the proven identities, then pads each group from a second pass
 * that leaves them out. raceWithFallback hands its candidates to raceDeviceSources and records
 * which ones the race released one at a time, so its cleanup releases only the rest.
 */
package org.example.aurora.desktop

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import org.example.aurora.player.ProvenIdentity
import org.example.aurora.player.QualitySources
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.StartupCandidate
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.qualitySources
import org.example.aurora.player.raceDeviceSources

/**
 * Keeps the groups of the proven-aware pass in their order and adds backup candidates of the same
 * quality to each one, so a group's list can grow but never shrinks.
 */
fun qualitySourcesWithFallback(
    choices: List<SourceChoice>,
    original: String?,
    proven: Map<String, List<ProvenIdentity>>,
): List<QualitySources> {
    val first = qualitySources(choices, original, proven)
    return first.map { group ->
        val selected = group.candidates.toMutableList()
        // Each round rebuilds remaining from the growing selected list, so the second round cannot
        // add again what the first added.
        repeat(2) {
            // Skip choices that point at the same torrent file (or the same source) as one already selected.
            val remaining =
                choices.filter { candidate ->
                    selected.none { used ->
                        val a = candidate.source as? ResolvedSource.Torrent
                        val b = used.source as? ResolvedSource.Torrent
                        if (a !=
                            null &&
                            b !=
                            null
                        ) {
                            // Hashes compare ignoring case, and a null file index matches any
                            // index. For example, hash "AB" with index 2 counts as a duplicate of
                            // hash "ab" with a null index, so a whole-torrent request excludes
                            // every file of that hash.
                            a.request.hash.equals(b.request.hash, true) &&
                                (
                                    a.request.fileIndex == b.request.fileIndex ||
                                        a.request.fileIndex ==
                                        null ||
                                        b.request.fileIndex ==
                                        null
                                )
                        } else {
                            // Non-torrent pairs and mixed pairs fall back to plain equality of the
                            // source values.
                            candidate.source == used.source
                        }
                    }
                }
            // This pass leaves out the proven map. If it has no group of the same quality, the
            // result is null and nothing is appended.
            val backup =
                qualitySources(remaining, original)
                    .firstOrNull { it.quality == group.quality }
                    ?.candidates
            selected += backup.orEmpty()
        }
        group.copy(candidates = selected)
    }
}

/**
 * Races at most nine startup candidates. Candidates that were not released individually are
 * released together when no winner comes out, including on failure or cancellation.
 */
suspend fun <T : StartupCandidate> raceWithFallback(
    preferred: List<T>,
    alternatives: List<T>,
    candidateTimeoutMillis: Long = 100_000,
    release: suspend (List<T>) -> Unit,
): T? {
    // Candidates with a reusable session go first.
    val candidates =
        (preferred + alternatives)
            .sortedByDescending { it.hasReusableSession() }
            .take(9)
    // Holds the candidates the race already released one by one, so the cleanup in finally does
    // not release them a second time.
    val released = mutableSetOf<T>()
    var winner: T? = null
    try {
        winner =
            try {
                raceDeviceSources(
                    candidates = candidates,
                    timeoutMillis = candidateTimeoutMillis,
                    preferred = { it in preferred },
                    release = {
                        release(listOf(it))
                        released += it
                    },
                )
            } catch (cause: TimeoutCancellationException) {
                // Turns a timeout escaping the race into a StartupRejected with reason
                // "startup_timeout".
                throw StartupRejected("startup_timeout", cause)
            }
        return winner
    } finally {
        // NonCancellable lets the cleanup finish even when the caller was cancelled.
        if (winner == null) {
            withContext(NonCancellable) {
                // Runs on a null result and on any exception. When there is a winner, this block
                // is skipped and only the race's own per-candidate releases apply.
                release(candidates.filterNot { it in released })
            }
        }
    }
}

/**
 * Checks run in order, so the first match wins. For example, ["space", "timeout"] fails the
 * all-space check and gets the second message. An empty collection falls through to the generic
 * message.
 */
fun startupFailureMessage(reasons: Collection<String>): String =
    when {
        reasons.isNotEmpty() && reasons.all { it == "space" } ->
            "Não há espaço livre suficiente para preparar estas fontes. Liberta espaço no computador e tenta novamente."
        "space" in reasons ->
            "Algumas fontes não couberam no espaço livre e as restantes não ficaram prontas. Liberta espaço ou escolhe outra qualidade."
        reasons.isNotEmpty() &&
            reasons.all { it == "original_missing" || it == "audio_unavailable" } ->
            "As fontes testadas não têm o áudio necessário. Escolhe outra qualidade."
        else ->
            "As fontes testadas não forneceram vídeo suficiente para iniciar. Tenta novamente ou escolhe outra qualidade."
    }
