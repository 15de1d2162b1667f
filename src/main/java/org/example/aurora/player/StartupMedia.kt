/*
 * Immutable value holding duration in milliseconds, audio entries and a text flag.
 */
package org.example.aurora.player

data class StartupMedia(
    val durationMs: Long,
    val audio: List<String>,
    val audioInfo: String,
    val portugueseText: Boolean,
)
