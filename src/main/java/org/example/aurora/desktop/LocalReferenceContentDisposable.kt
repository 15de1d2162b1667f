/*
 * On effect disposal, queues the session's close on NativeTorrent.cleanup instead of closing it on
 * the disposing thread.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class LocalReferenceContentDisposable(
    private val session: LocalReferenceSession,
) : DisposableEffectResult {
    override fun dispose() {
        NativeTorrent.cleanup.execute(LocalReferenceContentCloseTask(session))
    }
}
