/*
 * Handles key events for a lazy grid of Meta items: arrow keys move focus between cells, and
 * PageUp/PageDown scroll by about one screen of items in a coroutine. Returning true consumes the
 * event, while key-up events and unhandled keys fall through to other handlers.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.example.aurora.addons.Meta

internal class GridKeyHandler(
	private val gridFocusManager: FocusManager,
	private val browseScope: CoroutineScope,
	private val gridState: LazyGridState,
	private val items: MutableState<List<Meta>>,
) : ((KeyEvent) -> Boolean) {
	override fun invoke(event: KeyEvent): Boolean {
		// Acting only on key-down keeps each press from triggering twice.
		if (event.type != KeyEventType.KeyDown) return false
		when (event.key) {
			Key.DirectionLeft -> {
				// Passes on moveFocus's result, so at a grid edge where focus can't move, the
				// event stays unconsumed.
				return gridFocusManager.moveFocus(FocusDirection.Left)
			}
			Key.DirectionRight -> {
				return gridFocusManager.moveFocus(FocusDirection.Right)
			}
			Key.DirectionUp -> {
				return gridFocusManager.moveFocus(FocusDirection.Up)
			}
			Key.DirectionDown -> {
				return gridFocusManager.moveFocus(FocusDirection.Down)
			}
		}
		val direction = when (event.key) {
			Key.PageDown -> 1
			Key.PageUp -> -1
			else -> 0
		}
		if (direction == 0) return false
		// Page keys scroll the grid by roughly one screen of rows.
		browseScope.launch {
			// maxSpan serves as the column count and is kept at least 1 so the divisions below
			// never divide by zero.
			val cols = gridState.layoutInfo.maxSpan.coerceAtLeast(1)
			val visible = gridState.layoutInfo.visibleItemsInfo
			val rows = if (visible.isNotEmpty()) {
				// Example: 4 columns with visible indices 8..19 give rows 2..4, so 3 rows and a
				// step of 12 items.
				val firstRow = visible.first().index / cols
				val lastRow = visible.last().index / cols
				(lastRow - firstRow + 1).coerceAtLeast(1)
			} else {
				// Falls back to three rows when nothing is laid out yet.
				3
			}
			val step = rows * cols
			val currentIndex = gridState.firstVisibleItemIndex
			// Clamped to the list's bounds, and an empty list clamps to 0.
			val target = (currentIndex + direction * step).coerceIn(0, (items.value.lastIndex).coerceAtLeast(0))
			gridState.scrollToItem(target)
		}
		// Consumed right away, though the scroll finishes later in the coroutine.
		return true
	}
}
