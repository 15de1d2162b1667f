/*
 * Decides whether a frame rendered after a seek to startPositionMs is on screen. The position must
 * first be ready, and then the displayed-frame count must rise above a recorded baseline. Each
 * visibleFrame call runs positionReady, and a position that is not ready clears the baseline.
 */
package org.example.aurora.desktop

internal class PreparedFrameGate(
    startPositionMs: Long,
    initialPositionMs: Long,
    hiddenFrames: Long,
    requireTargetArrival: Boolean = false,
) {
    private val minimumPosition = (startPositionMs - 500).coerceAtLeast(0L)
    private val maximumPosition = startPositionMs + 500
    private var awaitingArrival = requireTargetArrival
    /**
     * The baseline starts at hiddenFrames only when no arrival is required and the initial
     * position is already past the lower bound. Otherwise it stays null until the first ready call
     * records one.
     */
    private var targetFrames = if (!requireTargetArrival && initialPositionMs >= minimumPosition) {
        hiddenFrames
    } else {
        null
    }

    fun positionReady(positionMs: Long): Boolean {
        // The window check applies only once. With a start of 2000, the first position must fall
        // in 1500..2500, and later positions need only be at least 1500.
        if (awaitingArrival) {
            if (positionMs !in minimumPosition..maximumPosition) return false
            awaitingArrival = false
        }
        return positionMs >= minimumPosition
    }

    fun visibleFrame(state: Int, positionMs: Long, displayedFrames: Long): Boolean {
        if (state != 3) return false
        if (!positionReady(positionMs)) {
            targetFrames = null
            return false
        }
        val baseline = targetFrames
        if (baseline == null) {
            targetFrames = displayedFrames
            return false
        }
        // With a baseline of 10, this becomes true at 11 displayed frames.
        return displayedFrames > baseline
    }
}
