/*
 * Each call launches a coroutine in the given scope, runs the removal on the IO dispatcher, then
 * sets the shared failed flag.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Removes the entry from the watch history off the main thread and records whether that failed.
internal class ContinueWatchingRemove(
    private val scope: CoroutineScope,
    private val history: WatchHistory,
    private val row: WatchEntry,
    private val failed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { history.remove(row) }
                // Clears a flag left set by an earlier failed attempt.
                failed.value = false
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the job instead of counting as a failure.
                throw e
            } catch (e: Exception) {
                failed.value = true
            }
        }
    }
}
