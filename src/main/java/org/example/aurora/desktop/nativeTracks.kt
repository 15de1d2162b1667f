/*
 * Fetches the list of video tracks that the native player reports.
 */
package org.example.aurora.desktop

internal suspend fun nativeTracks(native: NativePlayer): List<VideoTrack> = native.tracks()
