/*
 * On focus gain, makes this card's Meta the selection, clears the chosen season and collapses the
 * detail panel.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import org.example.aurora.addons.Meta

internal class FocusSelectHandler(
	private val m: Meta,
	private val selected: MutableState<Meta?>,
	private val season: MutableState<Int?>,
	private val detailExpanded: MutableState<Boolean>,
) : ((FocusState) -> Unit) {
	override fun invoke(state: FocusState) {
		if (!state.isFocused) return
		// Matches by id and type, so refocusing the current selection keeps its season and
		// expanded state.
		if (selected.value?.id == m.id && selected.value?.type == m.type) return
		selected.value = m
		season.value = null
		detailExpanded.value = false
	}
}
