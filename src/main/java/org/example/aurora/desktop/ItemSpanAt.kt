package org.example.aurora.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Turns a per-item span function into the index-based form a lazy grid asks for, passing the span
 * scope through unchanged.
 */
internal class ItemSpanAt(
	private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
	private val items: List<Any?>,
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
		span(scope, items[index])
}
