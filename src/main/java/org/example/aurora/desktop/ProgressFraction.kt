package org.example.aurora.desktop

internal class ProgressFraction(
    private val row: WatchEntry,
) : () -> Float {
    /**
     * Clamped to 0..1, e.g. 1500/3000 gives 0.5, and a position past the duration gives 1. An
     * entry with no duration yet gives 0.
     */
    override fun invoke(): Float =
        if (row.duration <= 0) 0f else (row.position.toFloat() / row.duration.toFloat()).coerceIn(0f, 1f)
}
