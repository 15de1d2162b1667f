/*
 * Renders one cell of a lazy grid of IPTV channels. The index picks a playlist-channel pair, and a
 * remembered click action opens that channel. A fixed-height card with a focus ring shows the
 * channel's content, and it shares the busy, error, library and playback state passed in by the
 * caller.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.IptvLibrary
import org.example.aurora.iptv.IptvPlaylist

internal class IptvPanelGridItem(
    private val items: List<Pair<IptvPlaylist, IptvChannel>>,
    private val busy: MutableState<Boolean>,
    private val playing: MutableState<IptvChannel?>,
    private val logos: Map<Boolean, PosterRepository>,
    private val scope: CoroutineScope,
    private val diagnostics: DesktopDiagnosticsHost,
    private val repository: DesktopIptvRepository,
    private val library: MutableState<IptvLibrary>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // The index must lie within items, because an index past the end throws, so the grid's
        // item count has to match this list's size.
        val (playlist, channel) = items[index]
        // The action is keyed on the pair, so a recycled cell that now shows another channel gets
        // a fresh action and not one still bound to the old channel.
        val open = remember(playlist, channel) { IptvChannelAction(playlist, channel, busy, playing) }
        Card(
            modifier = Modifier.focusRing().height(96.dp),
            onClick = open,
        ) {
            IptvCardContent(
                channel, playlist, logos, scope, diagnostics, repository,
                library, busy, error
            )
        }
    }
}
