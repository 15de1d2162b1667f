package org.example.aurora.downloads

/** Text and audio tracks found in a download. */
data class DownloadTracks(
    val portugueseText: Boolean,
    val audio: List<String>,
)
