/*
 * Saves a meta as a favorite on the IO dispatcher, then republishes the store's value as
 * installation state.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.aurora.addons.Meta

internal suspend fun favoriteMeta(
    store: DesktopStore,
    meta: Meta,
    installation: MutableState<Installation>,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>
) {
    // For managed installations, a null session or profile throws here, before anything is
    // written.
    withContext(Dispatchers.IO) {
        // Managed installations keep favorites per member profile; others share "base".
        store.favorite(
            if (installation.value.managed) "${session.value!!.member.id}/${profile.value!!.id}" else "base",
            meta
        )
    }
    // Read only after the write returns, back on the caller's context.
    installation.value = store.value
}
