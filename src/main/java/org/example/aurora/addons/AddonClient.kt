package org.example.aurora.addons

import java.util.concurrent.CancellationException

// Failures surface as Results; cancellation still propagates.
suspend fun <T> isolated(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is never reported as an ordinary failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
