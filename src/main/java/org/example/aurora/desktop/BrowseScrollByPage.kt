package org.example.aurora.desktop

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import org.example.aurora.addons.Meta

// PageUp/PageDown scroll by the number of visible items (at least one row);
// any other key scrolls by one row.
suspend fun scrollByPage(
    gridState: LazyGridState,
    event: KeyEvent,
    direction: Int,
    items: MutableState<List<Meta>>,
) {
    val visible = gridState.layoutInfo.visibleItemsInfo
    // Columns come from the widest visible row; with nothing visible this falls back to 1.
    val colCount = visible.groupBy { it.row }.values.maxOfOrNull { it.size } ?: 1
    val step = if (event.key == Key.PageDown || event.key == Key.PageUp) {
        // For example, 3 visible rows of 4 give a step of 12.
        visible.size.coerceAtLeast(colCount)
    } else colCount
    // Clamped to valid indices; an empty list targets 0.
    val target = (gridState.firstVisibleItemIndex + direction * step)
        .coerceIn(0, (items.value.size - 1).coerceAtLeast(0))
    gridState.animateScrollToItem(target)
}
