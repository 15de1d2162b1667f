package org.example.aurora.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Host for in-app playback screens. A feature pushes its player content here;
 * null means nothing is playing.
 */
internal class PlaybackHost {
    /** Feature that opened the playback. */
    var owner: Any? = null
    /**
     * Snapshot state, so assigning recomposes readers; owner is a plain field and triggers
     * nothing.
     */
    var content by mutableStateOf<(@Composable () -> Unit)?>(null)
}
