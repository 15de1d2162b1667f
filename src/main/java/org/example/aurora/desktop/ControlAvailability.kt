/*
 * Runs the availability toggle on the IO dispatcher and mirrors the outcome into a Compose flag:
 * false on success, true on failure.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

internal suspend fun runAvailabilityControl(
    manager: DesktopAvailability,
    entry: DesktopAvailabilityEntry?,
    meta: Meta,
    video: Video?,
    error: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            toggleAvailability(manager, entry, meta, video)
        }
        error.value = false
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops instead of being shown as
        // an error.
        throw cancellation
    } catch (e: Exception) {
        error.value = true
    }
}
