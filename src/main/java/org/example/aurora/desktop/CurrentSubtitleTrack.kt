package org.example.aurora.desktop

/**
 * Passes the player's index through unchanged, with no bounds check here.
 */
private suspend fun currentSubtitleTrack(active: NativePlayer): Int =
    active.currentSubtitle()
