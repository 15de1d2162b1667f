package org.example.aurora.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.example.aurora.iptv.IptvPlaylist

/** Item content for the playlist chips: one filter chip per playlist that selects it. */
internal class PlaylistChipContent(
    private val items: List<IptvPlaylist>,
    private val listIdState: MutableState<String>,
    private val groupState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val list = items[index]
        // Selection compares ids, so an equal playlist instance with a different id is not
        // selected.
        val selected = listIdState.value == list.id
        // Keyed on list, so the callback follows whichever playlist sits at this index; a click
        // also resets the group to empty.
        val onClick = remember(list) {
            { listIdState.value = list.id; groupState.value = "" }
        }
        val focusModifier = Modifier.focusRing()
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { PlaylistChipLabel(list) },
            modifier = focusModifier,
        )
    }
}

@Composable
private fun PlaylistChipLabel(list: IptvPlaylist) = Text(list.name, maxLines = 1)
