/*
 * Tracks startup buffering progress: observe stores the latest sample, and defer decides from it
 * whether to keep waiting.
 */
package org.example.aurora.desktop

class StartupBufferProgress {
    private var previousPiece = -1
    private var previousBytes = 0L
    private var previousPrefix = 0L
    private var usefulAt: Long? = null
    private var healthy = false

    fun observe(
        elapsed: Long,
        piece: Int,
        bytes: Long,
        prefix: Long,
        rate: Double,
        sustained: Double,
        required: Double,
    ) {
        // Progress counts as useful when the contiguous prefix grows or the same piece gains
        // bytes.
        if (prefix > previousPrefix || (piece >= 0 && piece == previousPiece && bytes > previousBytes)) usefulAt = elapsed
        previousPiece = piece
        previousBytes = bytes
        previousPrefix = prefix
        // Both rates must reach 1.5 times required; a required value of zero or less is never
        // healthy.
        healthy = required > 0 && rate >= required * 1.5 &&
            sustained >= required * 1.5
    }

    /**
     * Example: with useful progress at 10,000 ms and healthy rates, elapsed 17,999 defers, while
     * 18,000 or anything from 75,000 does not.
     */
    fun defer(elapsed: Long): Boolean =
        elapsed < 75_000L && healthy && usefulAt?.let {
            elapsed - it in 0L until 8_000L
        } == true
}
