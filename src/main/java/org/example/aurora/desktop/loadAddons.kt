/*
 * Hands the next addon list to the store on the IO dispatcher, then copies the store's value into
 * the given state.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.aurora.addons.Addon

internal suspend fun loadAddons(
    store: DesktopStore,
    next: List<Addon>,
    state: MutableState<Installation>
) {
    withContext(Dispatchers.IO) { store.addons(next) }
    state.value = store.value
}
