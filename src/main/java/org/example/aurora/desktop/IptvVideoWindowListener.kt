/*
 * Watches focus on the window that hosts video and pauses the player, marking it paused, when
 * focus leaves for an unrelated window.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class IptvVideoWindowListener(
    private val window: ComposeWindow,
    private val playerState: MutableState<NativePlayer?>,
    private val pausedState: MutableState<Boolean>
) : WindowAdapter() {

    // Pauses playback when focus moves to a window outside this window's owner chain.
    override fun windowDeactivated(e: WindowEvent) {
        // Climbs from the newly focused window through its owners, so windows owned by this one do
        // not pause playback; a null opposite window gives an empty sequence and does pause.
        val owners = generateSequence(e.oppositeWindow) { it.owner }
        val outside = owners.none { it === window }
        if (outside) {
            playerState.value?.pause(true)
            pausedState.value = true
        }
    }

}
