package org.example.aurora.desktop

import java.awt.Canvas

class PreparedDesktopPlayback(
    canvas: Canvas,
    language: String?,
    positionMs: Long,
    subtitlesOff: Boolean,
    running: Boolean = true,
) {
    private val owner = PreparedPlayerOwner(
        {
            // running is passed negated, so the default true sends false.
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

    /**
     * markAdopted runs only for a non-null player; null is returned unchanged.
     */
    fun take(): NativePlayer? = owner.take()?.also { it.markAdopted() }

    fun cancel() = owner.cancel()

    suspend fun awaitReleased() {
        owner.awaitReleased()
    }
}
