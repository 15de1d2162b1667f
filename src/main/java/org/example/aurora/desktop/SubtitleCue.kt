/*
 * Holds one parsed cue, with start and end times in milliseconds and its plain text.
 */
package org.example.aurora.desktop

internal data class SubtitleCue(val start: Long, val end: Long, val text: String)
