/*
 * Decides when to stop waiting on the current source. A hard limit caps the total wait, and a
 * softer limit applies only after 10 s without progress. Both limits are shorter when alternatives
 * exist and once playback has happened, and played is not cleared by reset.
 */
package org.example.aurora.player

/** Keeps startup patient while bounding replacement for sources that are actively, but too slowly, helping. */
class SourceWaitBudget {
    private var waitingSince: Long? = null
    private var played = false
    private var lastUsefulAt = 0L
    private var previous: RequiredPieceProgress? = null
    private var lastBuffered = 0L

    fun reset() { waitingSince = null; previous = null; lastBuffered = 0L }

    fun expired(
        now: Long, waiting: Boolean, playing: Boolean, preparing: Boolean = false,
        alternatives: Boolean = true, required: RequiredPieceProgress? = null, bufferedMs: Long = 0L
    ): Boolean {
        if (playing) played = true
        if (!waiting || preparing) { reset(); return false }
        val first = waitingSince == null
        val start = waitingSince ?: now.also { waitingSince = it; lastUsefulAt = it }
        val old = previous
        val pieceProgressed = required != null && old != null && required.piece == old.piece &&
            (required.bytes > old.bytes || (required.verified && !old.verified))
        // Progress counts when the required piece grows or gets verified, or buffered media time advances.
        val demonstrated = pieceProgressed || bufferedMs > lastBuffered + 100
        if (!first && demonstrated) lastUsefulAt = now
        previous = required
        lastBuffered = bufferedMs
        val soft = if (alternatives) (if (played) 10_000L else 18_000L) else if (played) 30_000L else 60_000L
        val hard = if (alternatives) (if (played) 45_000L else 60_000L) else 90_000L
        // With alternatives and no playback yet, a wait that last progressed at 12 s survives past
        // 18 s and expires at 22 s, or at 60 s regardless.
        return now - start >= hard || (now - start >= soft && now - lastUsefulAt >= 10_000L)
    }
}
