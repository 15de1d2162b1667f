/*
 * Saves a favorite on the IO dispatcher and records in a Compose state flag whether the latest
 * save failed.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.aurora.addons.Meta

internal suspend fun saveFavorite(current: DesktopLibrarySync, meta: Meta, saveError: MutableState<Boolean>) {
    try {
        // A successful write clears the error flag after the IO work finishes.
        withContext(Dispatchers.IO) {
            addFavorite(current, meta)
        }
        saveError.value = false
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        saveError.value = true
    }
}
