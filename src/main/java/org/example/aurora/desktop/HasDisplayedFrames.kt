/*
 * True once the player reports displayed frames; a missing diagnostics entry counts as zero.
 */
package org.example.aurora.desktop

private suspend fun hasDisplayedFrames(active: NativePlayer): Boolean =
    (active.diagnostics()["displayedFrames"]?.toLong() ?: 0L) > 0L
