/*
 * Wraps a Compose Clipboard so that reads and writes throwing IllegalStateException are retried
 * through retryClipboard. A read that keeps failing yields null, a write that keeps failing is
 * dropped, and nativeClipboard passes straight through.
 */
package org.example.aurora.desktop

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class ResilientClipboard(
    private val delegate: Clipboard,
) : Clipboard {
    override val nativeClipboard: Any
        get() = delegate.nativeClipboard

    override suspend fun getClipEntry(): ClipEntry? {
        return retryClipboard(
            fallback = null,
            operation = delegate::getClipEntry,
        )
    }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        retryClipboard(
            fallback = Unit,
            operation = { delegate.setClipEntry(clipEntry) },
        )
    }
}

// Tries the operation up to four times, waiting 75 ms after each IllegalStateException
// except the last, and returns the fallback if every attempt failed.
suspend fun <T> retryClipboard(
    fallback: T,
    operation: suspend () -> T,
): T {
    repeat(4) { attempt ->
        try {
            return operation()
        } catch (cancellation: CancellationException) {
            // java.util.concurrent.CancellationException extends IllegalStateException, so this
            // catch must come first; otherwise a cancelled coroutine would be retried or swallowed
            // instead of stopping.
            throw cancellation
        } catch (error: IllegalStateException) {
            if (attempt == 3) return fallback
            delay(75)
        }
    }
    return fallback
}
