/*
 * Keeps a shared status string current while the calling scope stays active, showing the first
 * probe's phase every 500 ms.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollPlaybackStatus(
    probes: List<DesktopTorrent>,
    status: MutableState<String>,
) {
    while (isActive) {
        // An empty probe list or a null phase shows the fixed placeholder text instead.
        status.value = probes.firstOrNull()?.phase ?: "A preparar…"
        delay(500)
    }
}
