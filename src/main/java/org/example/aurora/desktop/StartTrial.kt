/*
 * Suspends while the playback service begins a trial; nothing else is done.
 */
package org.example.aurora.desktop

internal suspend fun startTrial(service: PlaybackService) {
    service.beginTrial()
}
