/*
 * When the effect is disposed, removes every host entry owned by the same owner instance.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class EntryRemovalOnDispose(
    private val host: OverlayHost,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        host.entries.removeAll(EntryOwnerPredicate(owner))
    }
}
