/*
 * Turns a row into a no-argument handler that launches its removal in the given scope, so the call
 * returns at once.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveRowAction(
    private val scope: CoroutineScope,
    private val manager: DesktopAvailability,
    private val row: DesktopAvailabilityEntry,
    private val error: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Failures surface only through the error flag.
        scope.launch {
            removeRowWithError(
                manager = manager,
                row = row,
                error = error,
            )
        }
    }
}
