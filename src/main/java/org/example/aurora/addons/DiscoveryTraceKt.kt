@file:JvmName("DiscoveryTraceKt")

package org.example.aurora.addons

import kotlinx.coroutines.currentCoroutineContext

internal suspend fun <T> discoveryStep(
    stage: String,
    label: String,
    block: suspend () -> T,
): T {
    // Without a trace in the context, the block runs unmeasured.
    val trace = currentCoroutineContext()[DiscoveryTrace]
    return if (trace != null) trace.measure(stage, label, block) else block()
}
