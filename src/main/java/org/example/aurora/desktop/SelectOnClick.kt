/*
 * On click, selects this Meta, resets the season and expands the details, even when it is already
 * selected.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import org.example.aurora.addons.Meta

internal class SelectOnClick(
	private val m: Meta,
	private val selected: MutableState<Meta?>,
	private val season: MutableState<Int?>,
	private val detailExpanded: MutableState<Boolean>,
) : (() -> Unit) {
	override fun invoke() {
		selected.value = m
		season.value = null
		detailExpanded.value = true
	}
}
