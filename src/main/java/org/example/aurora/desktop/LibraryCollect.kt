/*
 * Drives one owner's library sync by starting it and then writing the progress of each state it
 * emits into the watch history.
 */
package org.example.aurora.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Reflects each library state into the local watch history. */
internal class LibraryCollect(
    private val loaded: DesktopLibrarySync,
    private val history: WatchHistory,
    private val owner: String,
) {
    suspend fun run(scope: CoroutineScope) {
        // The sync is started in the caller's scope before its state is collected.
        loaded.start(scope)
        loaded.state.collect { snapshot ->
            withContext(Dispatchers.IO) {
                history.reflect(owner, snapshot.progress)
            }
        }
    }
}
