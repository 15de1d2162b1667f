/*
 * Reads the native player's state as a triple of one integer and two longs.
 */
package org.example.aurora.desktop

internal suspend fun nativeSample(native: NativePlayer): Triple<Int, Long, Long> = native.state()
