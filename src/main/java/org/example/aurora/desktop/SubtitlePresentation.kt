package org.example.aurora.desktop

internal data class SubtitlePresentation(
    val background: Boolean = false,
    val size: Int = 100,
    val horizontal: Int = 0,
    val vertical: Int = 0,
) {
    /**
     * Clamps each field, so size 200 becomes 180 and vertical -3 becomes -1.
     */
    fun bounded() = copy(
        size = size.coerceIn(60, 180),
        horizontal = horizontal.coerceIn(-6, 6),
        vertical = vertical.coerceIn(-1, 14),
    )
}
