/*
 * Starts playback by racing candidates' preparation under time budgets. raceStartup launches up to
 * three candidates, collects their outcomes through an unbounded channel, returns the first
 * success and cancels every non-winning candidate in its finally block. racePreferred tries
 * preferred candidates one after another through preparePreferredStartup, which allows a discovery
 * window and extends it when metadata is already known. A fallback race over alternatives starts
 * three seconds later, and whichever side first reports a non-null candidate wins. startupRanges
 * computes the head and tail byte ranges to fetch.
 */
package org.example.aurora.player

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

const val PARALLEL_TORRENT_STARTUP_ENABLED = true

/**
 * Runs the blocking block on the IO dispatcher, and any exception it throws reaches the caller.
 */
suspend fun prepareNativeStartup(block: () -> Unit) {
    withContext(Dispatchers.IO) { block() }
}

suspend fun preparePreferredStartup(
    candidate: StartupCandidate,
    discoveryMillis: Long = 12_000L,
) {
    supervisorScope {
        val job = async { candidate.prepareStartup() }
        var error: Throwable? = null
        try {
            // A timeout yields null, so == true turns it into false, while a failure inside the
            // job is thrown here and stored by the catch below.
            val discovered = withTimeoutOrNull(discoveryMillis) {
                job.await()
                true
            } == true
            if (!discovered) {
                if (!candidate.hasPreparedMetadata()) throw IOException("preferred_timeout")
                // Metadata is known, so the rest of the overall budget is spent on finishing preparation.
                val prepared = withTimeoutOrNull(100_000L - discoveryMillis) {
                    job.await()
                    true
                } == true
                if (!prepared) throw IOException("preferred_timeout")
            }
        } catch (t: Throwable) {
            error = t
        }
        // The candidate is cancelled and the job joined before any stored error is rethrown, so
        // nothing keeps preparing after this function fails.
        if (!job.isCompleted) candidate.cancel()
        job.cancelAndJoin()
        error?.let { throw it }
    }
}

suspend fun <T : StartupCandidate> raceStartup(
    candidates: List<T>,
    timeoutMillis: Long = 45_000L,
    progressGraceMillis: Long = 0L,
    progressing: () -> Boolean = { false },
): T = supervisorScope {
    require(candidates.size in 1..3)
    // With an unlimited buffer, send never suspends and trySend never fails for lack of space.
    val results = Channel<Result<T>>(Channel.UNLIMITED)
    var winner: T? = null
    val jobs = candidates.map { candidate ->
        launch {
            try {
                candidate.prepareStartup()
                // A candidate that finishes after the race was cancelled must not post a success.
                ensureActive()
                results.send(Result.success(candidate))
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                results.trySend(Result.failure(IOException("startup")))
            }
        }
    }

    var pending = candidates.size
    // Each received result uses up one pending slot; once all candidates have failed, the race
    // throws IOException.
    suspend fun waitForWinner(): T {
        while (pending > 0) {
            val result = results.receive()
            pending--
            result.getOrNull()?.let {
                winner = it
                return it
            }
        }
        throw IOException("startup")
    }
    try {
        try {
            try {
                return@supervisorScope withTimeout(timeoutMillis) { waitForWinner() }
            } catch (timeout: TimeoutCancellationException) {
                // This rethrows if the outer scope was cancelled, so the grace period applies only
                // to this race's own timeout.
                currentCoroutineContext().ensureActive()
                if (
                    progressGraceMillis > 0L &&
                    progressing()
                ) return@supervisorScope withTimeout(progressGraceMillis) { waitForWinner() }
                throw timeout
            }
        } catch (error: Throwable) {
            // A failed race keeps no winner, so every candidate is cancelled below.
            winner = null
            throw error
        }
    } finally {
        // Candidates are compared by identity, so only the exact winning instance is left running.
        candidates.filter { it !== winner }.forEach(StartupCandidate::cancel)
        jobs.forEach { it.cancel() }
        results.close()
    }
}

fun startupRanges(length: Long): List<LongRange> {
    require(length > 0L)
    // Head covers a thousandth of the file, clamped to 512 KiB..4 MiB; tail covers the last 128 KiB.
    val fraction = length / 1000 + if (length % 1000 > 0L) 1 else 0
    val headEnd = minOf(length, fraction.coerceIn(524_288L, 4_194_304L))
    // For a 100000-byte file the head is the whole file and no tail is added; for 10000000 bytes
    // the head ends at 524288 and the tail starts at 9868928.
    val tailStart = maxOf(headEnd, length - 131_072L)
    return buildList {
        add(0L until headEnd)
        if (tailStart < length) add(tailStart until length)
    }
}

fun remainingSources(
    candidates: List<SourceChoice>,
    failed: ResolvedSource,
): List<SourceChoice> = candidates.filter { it.source != failed }

suspend fun <T : StartupCandidate> racePreferred(
    preferred: List<T>,
    alternatives: List<T>,
    alternativesTimeoutMillis: Long = 100_000L,
): T = supervisorScope {
    // With no preferred candidates, the first three alternatives are raced on their own.
    if (preferred.isEmpty()) return@supervisorScope raceStartup(alternatives.take(3), alternativesTimeoutMillis)
    val allCandidates = preferred + alternatives
    val results = Channel<T?>(Channel.UNLIMITED)
    var winner: T? = null
    val preferredJob = launch {
        var prepared: T? = null
        // At most two preferred candidates are tried, one after another, and the first that
        // prepares stops the loop.
        for (candidate in preferred.take(2)) {
            try {
                preparePreferredStartup(candidate)
                prepared = candidate
                break
            } catch (_: TimeoutCancellationException) {
                candidate.cancel()
                candidate.timedOut()
            } catch (exception: CancellationException) {
                throw exception
            } catch (failure: Exception) {
                candidate.cancel()
                // preparePreferredStartup reports its own budget running out as this IOException.
                if (failure.message == "preferred_timeout") candidate.timedOut()
            } finally {
                // Any candidate that did not prepare is cancelled even when cancellation
                // interrupts it; cancel may therefore run more than once.
                if (prepared !== candidate) candidate.cancel()
            }
        }
        results.send(prepared)
    }
    val fallbackJob = launch {
        delay(3_000L)
        val selected = try {
            if (alternatives.isEmpty()) null else raceStartup(alternatives.take(3), alternativesTimeoutMillis)
        } catch (exception: CancellationException) {
            // A timeout of the alternatives race counts as no result, while any other cancellation
            // propagates.
            if (exception is TimeoutCancellationException) null else throw exception
        } catch (_: Exception) {
            null
        }
        results.send(selected)
    }
    try {
        withTimeout(alternativesTimeoutMillis + 5_000L) {
            // Each of the two producers sends one value, so two null results mean both sides
            // failed.
            repeat(2) {
                results.receive()?.let { candidate ->
                    winner = candidate
                    return@withTimeout candidate
                }
            }
            throw IOException("startup")
        }
    } finally {
        allCandidates.filter { it !== winner }.forEach(StartupCandidate::cancel)
        preferredJob.cancel()
        fallbackJob.cancel()
        results.close()
    }
}
