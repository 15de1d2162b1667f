/*
 * Takes one state triple straight from the given player and returns it unchanged.
 */
package org.example.aurora.desktop

internal data class PlayerStateSample(
    val active: NativePlayer,
) {
    fun load(): Triple<Int, Long, Long> {
        return active.state()
    }
}
