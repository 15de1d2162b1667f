/*
 * Installs a pack on the IO dispatcher, publishes the store's new value, then clears profile and
 * session and sets checking to true.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installPackAndReset(
    store: DesktopStore,
    state: MutableState<Installation>,
    profile: MutableState<Profile?>,
    session: MutableState<Session?>,
    checking: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) { store.installPack() }
    state.value = store.value
    profile.value = null
    session.value = null
    checking.value = true
}
