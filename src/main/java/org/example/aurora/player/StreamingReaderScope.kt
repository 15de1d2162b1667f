/*
 * Forms a cancellation tree: owners register callbacks, and cancel marks the scope, then runs each
 * pending callback once, outside the lock. A child scope registers its own cancel with its parent,
 * so cancelling a parent cascades down. A callback registered after cancellation runs immediately.
 */
package org.example.aurora.player

import java.io.IOException
import java.util.IdentityHashMap

internal class StreamingReaderScope(private val parent: StreamingReaderScope? = null) {
    private val lock = Any()
    private var cancelled = false
    private val cancellations = IdentityHashMap<Any, () -> Unit>()

    init {
        parent?.register(this, ::cancel)
    }

    fun checkActive() {
        synchronized(lock) {
            if (cancelled) throw IOException("cancelled")
        }
    }

    fun register(owner: Any, cancel: () -> Unit) {
        val cancelNow = synchronized(lock) {
            if (cancelled) true else {
                cancellations[owner] = cancel
                false
            }
        }
        if (cancelNow) cancel()
    }

    fun unregister(owner: Any) {
        synchronized(lock) { cancellations.remove(owner) }
    }

    fun cancel() {
        val pending = synchronized(lock) {
            if (cancelled) return
            cancelled = true
            cancellations.values.toList().also { cancellations.clear() }
        }
        parent?.unregister(this)
        // Failures in a callback are ignored, so the remaining owners are still cancelled.
        pending.forEach { runCatching { it() } }
    }
}
