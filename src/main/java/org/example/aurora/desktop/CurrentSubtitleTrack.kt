/*
 * Reads the active player's current subtitle track number.
 */
package org.example.aurora.desktop

internal suspend fun currentSubtitleTrack(active: NativePlayer): Int =
    active.currentSubtitle()
