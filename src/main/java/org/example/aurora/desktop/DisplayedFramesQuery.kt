/*
 * Reads the player's displayedFrames diagnostic as a Long, falling back to 0 when it is missing.
 */
package org.example.aurora.desktop

internal data class DisplayedFramesQuery(
    val active: NativePlayer,
) {
    fun load(): Long {
        return (active.diagnostics()["displayedFrames"]?.toLong() ?: 0L)
    }
}
