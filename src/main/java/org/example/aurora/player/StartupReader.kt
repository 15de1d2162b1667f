/*
 * Runs read on the IO dispatcher while measure watches it, then awaits the read. On any failure,
 * including cancellation, cancelRead runs unless the read already finished, and the reader is
 * cancelled and joined non-cancellably before rethrowing.
 */
package org.example.aurora.player

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

suspend fun withStartupReader(read: suspend () -> Unit, cancelRead: () -> Unit, measure: suspend (Deferred<Unit>) -> Unit) {
    supervisorScope {
        val reader = async(Dispatchers.IO) { read() }
        var readOk = false
        try {
            measure(reader)
            reader.await()
            readOk = true
        } catch (e: Throwable) {
            if (!readOk) cancelRead()
            withContext(NonCancellable) { reader.cancelAndJoin() }
            throw e
        }
        withContext(NonCancellable) { reader.cancelAndJoin() }
    }
}
