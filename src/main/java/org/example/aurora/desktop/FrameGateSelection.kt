/*
 * Asks the given player to prepare a frame gate for playback starting from the resume value.
 */
package org.example.aurora.desktop

internal data class FrameGateSelection(
    val active: NativePlayer,
    val resume: Long,
) {
    fun select(): PreparedFrameGate {
        return active.selectForPlayback(resume)
    }
}
