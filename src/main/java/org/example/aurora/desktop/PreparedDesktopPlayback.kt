/*
 * Gets a muted native player attached to a canvas, either prepared ahead of time or built on
 * demand. PreparedDesktopPlayback wraps a PreparedPlayerOwner that builds a player from a url and
 * inspects it; take hands that player out and marks it adopted. acquireDesktopPlayer prefers the
 * winner's prepared player. Otherwise it cancels the pending preparation and waits for its
 * release, then attaches a fresh player.
 */
package org.example.aurora.desktop

import java.awt.Canvas
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class PreparedDesktopPlayback(
    canvas: Canvas,
    language: String?,
    positionMs: Long,
    subtitlesOff: Boolean,
    running: Boolean = true,
) {
    private val owner = PreparedPlayerOwner(
        {
            attachedNativePlayer(
                it,
                canvas,
                language,
                positionMs,
                subtitlesOff,
                !running,
            )
        },
        { it.inspectPrepared() },
    )

    suspend fun inspect(transport: TorrentHttpBridge): VideoInspection? =
        owner.inspect(transport.url, transport)

    fun take(): NativePlayer? = owner.take()?.also { it.markAdopted() }

    fun cancel() = owner.cancel()

    suspend fun awaitReleased() {
        owner.awaitReleased()
    }
}

/**
 * The hidden position and frame count are read before playback starts, so the gate's baseline
 * comes from the paused state.
 */
internal fun NativePlayer.selectForPlayback(positionMs: Long): PreparedFrameGate {
    volume(0)
    val pendingTargetSeek = correctHiddenAdvance(positionMs)
    val hiddenPosition = state().second
    return PreparedFrameGate(
        startPositionMs = positionMs,
        initialPositionMs = hiddenPosition,
        hiddenFrames = diagnostics()["displayedFrames"]?.toLong() ?: 0L,
        requireTargetArrival = pendingTargetSeek,
    ).also {
        startSelectedPlayback()
    }
}

private fun attachedNativePlayer(
    url: String, canvas: Canvas, language: String?, positionMs: Long,
    subtitlesOff: Boolean, startPaused: Boolean,
): NativePlayer {
    val player = NativePlayer(
        url = url, language = language,
        startPositionMs = positionMs, subtitlesOff = subtitlesOff, startPaused = startPaused,
    )
    try {
        val attach = Runnable { player.attach(canvas) }
        // Attach runs on the Swing event thread: directly when already on it, otherwise through
        // invokeAndWait, which blocks until it finishes.
        if (SwingUtilities.isEventDispatchThread()) {
            attach.run()
        } else {
            SwingUtilities.invokeAndWait(attach)
        }
        player.volume(0)
        return player
    } catch (thrown: Throwable) {
        player.close()
        throw thrown
    }
}

internal suspend fun acquireDesktopPlayer(
    winner: DesktopTorrent?, url: String, pending: PreparedDesktopPlayback?, canvas: Canvas,
    language: String?, positionMs: Long, subtitlesOff: Boolean,
    onAcquired: (NativePlayer) -> Unit = {},
): NativePlayer {
    // reserved holds any player obtained so far, so the finally block can retire it; handedOff is
    // set only once the player is ready to return.
    var reserved: NativePlayer? = null
    var handedOff = false
    try {
        currentCoroutineContext().ensureActive()
        val prepared = winner?.takePreparedPlayer()
        reserved = prepared
        prepared?.let(onAcquired)
        currentCoroutineContext().ensureActive()
        val player = prepared?.also {
            StartupTrace.event("player_acquired", "prepared=true")
            handedOff = true
        } ?: run {
            // The pending preparation is fully released before a new player is attached.
            pending?.cancel()
            pending?.awaitReleased()
            withContext(Dispatchers.IO) {
                attachedNativePlayer(url, canvas, language, positionMs, subtitlesOff, false)
                    .also {
                        reserved = it
                        onAcquired(it)
                    }
            }.also { currentCoroutineContext().ensureActive(); StartupTrace.event("player_acquired", "prepared=false"); handedOff = true }
        }
        return player
    } finally {
        // Retire the reserved player unless it was handed off to a still-active caller
        if (!handedOff || !currentCoroutineContext().isActive) reserved?.retire()
    }
}
