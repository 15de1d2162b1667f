/*
 * Suspends while the track list is fetched from the given native player.
 */
package org.example.aurora.desktop

internal suspend fun loadTracks(active: NativePlayer) = active.tracks()
