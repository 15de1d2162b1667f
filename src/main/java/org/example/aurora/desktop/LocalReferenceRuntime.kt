/*
 * Process-wide holder of a warm pool of LocalReferenceBackend instances, which start, stop and
 * acquire delegate to.
 */
package org.example.aurora.desktop

import java.util.concurrent.Executors
import org.example.aurora.player.WarmResourcePool

internal object LocalReferenceRuntime {
    private val pool = WarmResourcePool(
        {
            // Throws IllegalStateException when no reference config is set.
            LocalReferenceBackend(checkNotNull(LocalReferenceConfig.configured()))
        },
        LocalReferenceBackend::close,
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "aurora-reference-preparation").apply { isDaemon = true }
        },
    )

    fun start() {
        pool.start()
    }

    fun stop() {
        pool.stop()
    }

    fun acquire(): WarmResourcePool.Lease<LocalReferenceBackend> = pool.acquire()
}
