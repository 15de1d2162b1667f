/*
 * Judges whether a progressive download can start playback. The constructor derives the byte rate
 * playback needs and a buffer target. Each observe call adds a progress sample, refreshes the
 * whole-run, recent and sustained rates, and returns true once playback can start. rejection maps
 * those rates to a failure reason, or to null.
 */
package org.example.aurora.player

import kotlin.collections.ArrayDeque
import kotlin.math.ceil

internal class SustainableStartup(
    val length: Long,
    val durationMs: Long,
    positionMs: Long = 0L,
    private val proven: Boolean = false
) {
    init {
        // Duration must lie between one second and seven days.
        require(length > 0L && durationMs in 1_000..604_800_000)
    }

    // Bytes per second needed to keep up with playback.
    val requiredRate = length.toDouble() * 1_000.0 / durationMs

    // Byte offset a little before the requested position.
    val startByte = (
        length.toDouble() *
            (positionMs - 10_000L).coerceIn(0L, durationMs - 1L) /
            durationMs.toDouble()
        ).toLong().coerceIn(0L, length - 1L)
    /**
     * The target is 25 s of playback after a seek or 15 s from zero, at least 512 KiB and never
     * more than the bytes left; 100,000,000 bytes over 200,000 ms needs 500,000 B/s, giving
     * 7,500,000 bytes.
     */
    val bufferBytes = minOf(
        length - startByte,
        ceil(requiredRate * if (startByte > 0L) 25.0 else 15.0).toLong().coerceAtLeast(512L * 1024L)
    )
    private var start: Pair<Long, Long>? = null
    private val samples = ArrayDeque<Pair<Long, Long>>()
    private val sustained = ArrayDeque<Pair<Long, Long>>()
    private var prefix = 0L
    private var lastProgressMs = 0L
    var sustainedRate = 0.0
        private set
    var recentRate = 0.0
        private set
    var averageRate = 0.0
        private set

    fun rejection(elapsedMs: Long, verifiedPrefix: Long): String? {
        // Startup is still being judged below 30 s, and up to 45 s while the prefix grew within
        // the last 8 s and the recent rate keeps up.
        val startupSignificant = elapsedMs < 45_000L &&
            (
                elapsedMs < 30_000L ||
                    elapsedMs - lastProgressMs < 8_000L && recentRate >= requiredRate
                )
        return when {
            startupSignificant ->
                if (elapsedMs >= 15_000L &&
                    averageRate < requiredRate &&
                    recentRate < requiredRate
                ) {
                    "insufficient_rate"
                } else {
                    null
                }
            verifiedPrefix < bufferBytes -> "buffer_timeout"
            else -> "insufficient_rate"
        }
    }

    fun observe(
        now: Long,
        received: Long,
        verifiedPrefix: Long,
        completeFile: Boolean = false
    ): Boolean {
        // The first call fixes the baseline for elapsed time and for the average rate.
        val first = start ?: (now to received).also { start = it }
        if (verifiedPrefix > prefix) {
            prefix = verifiedPrefix
            lastProgressMs = now - first.first
        }
        sustained.addLast(now to received)
        // Keeps the oldest entry at least 8 s back, so the window spans 8 s once enough history
        // exists.
        while (sustained.size > 2 && now - sustained[1].first >= 8_000L) sustained.removeFirst()
        val steady = sustained.first()
        sustainedRate = if (now > steady.first) {
            (received - steady.second).coerceAtLeast(0L) * 1_000.0 / (now - steady.first)
        } else {
            0.0
        }
        samples.addLast(now to received)
        while (samples.size > 2 && now - samples[1].first >= 4_000L) samples.removeFirst()
        val recent = samples.first()
        averageRate = if (now > first.first) {
            (received - first.second).coerceAtLeast(0L) * 1_000.0 / (now - first.first)
        } else {
            0.0
        }
        recentRate = if (now > recent.first) {
            (received - recent.second).coerceAtLeast(0L) * 1_000.0 / (now - recent.first)
        } else {
            0.0
        }
        // A complete file or a fully verified download from zero is ready at once.
        if (completeFile && verifiedPrefix >= bufferBytes ||
            startByte == 0L && verifiedPrefix >= length
        ) return true
        // Otherwise both the run and the window must span 8 s, or 3 s when proven, with both rates
        // at 1.5 times the need.
        return now - first.first >= (if (proven) 3_000L else 8_000L) &&
            verifiedPrefix >= bufferBytes &&
            now - steady.first >= (if (proven) 3_000L else 8_000L) &&
            sustainedRate >= requiredRate * 1.5 &&
            recentRate >= requiredRate * 1.5
    }
}
