/*
 * Starts playback on the given native player by calling its play method.
 */
package org.example.aurora.desktop

internal suspend fun playNative(native: NativePlayer) {
    native.play()
}
