/*
 * Removes a row on the IO dispatcher and sets the error flag on failure; success never clears it.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeRowWithError(
    manager: DesktopAvailability,
    row: DesktopAvailabilityEntry,
    error: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            removeRow(manager, row)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation isn't flagged as an error.
        throw cancellation
    } catch (e: Exception) {
        error.value = true
    }
}
