package org.example.aurora.access

import org.example.aurora.diagnostics.HttpFailure
import java.io.IOException

object SessionRecovery {
    /**
     * Two minutes, 120000 ms.
     */
    private const val GRACE_MS = 2 * 60 * 1000L

    // Only transient failures (timeouts, rate limits, server errors, I/O) within the
    // grace period keep an already verified session; every other error drops it.
    fun canRetain(error: Throwable, verifiedAt: Long?, now: Long): Boolean {
        // Elapsed time must be in [0, GRACE_MS), so a clock running backwards or exactly two
        // minutes drops the session.
        if (verifiedAt == null || now - verifiedAt !in 0 until GRACE_MS) return false
        return when (error) {
            is HttpFailure -> error.status == 408 || error.status == 429 || error.status in 500..599
            is IOException -> true
            else -> false
        }
    }
}
