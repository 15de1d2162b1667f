/*
 * Renders one browse-grid tile for the item at the given index: poster, title capped at two lines,
 * optional release info and a cinema label. Focus and click go to per-item handlers that receive
 * the shared selection, season and detail-expanded states.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.example.aurora.addons.Meta

internal class BrowseGridItem(private val items: List<Meta>, private val selected: MutableState<Meta?>, private val season: MutableState<Int?>, private val detailExpanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Indexing is unchecked, so index must lie within 0 until items.size or this throws.
        val m = items[index]
        // Focus and click handlers are remembered per item
        val onFocus = remember(m) { FocusSelectHandler(m, selected, season, detailExpanded) }
        val onClick = remember(m) { SelectOnClick(m, selected, season, detailExpanded) }
        // clip precedes clickable, so the click indication stays inside the 14dp rounded corners.
        val modifier = Modifier.focusRing().onFocusChanged(onFocus).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
        Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Height follows width at 2:3, so a 180dp-wide cell gets a 270dp-tall poster.
            Poster(m.poster, Modifier.fillMaxWidth().aspectRatio(2.0f / 3.0f))
            Text(m.name, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            val releaseInfo = m.releaseInfo
            if (releaseInfo != null) Text(releaseInfo, color = muted, fontSize = 12.sp)
            // A null cinema skips the label, and the current time is read again on each
            // recomposition.
            if (m.cinema?.isCurrent(System.currentTimeMillis()) == true) Text(text = "Em cinema", color = mint, fontSize = 12.sp)
        }
    }
}
