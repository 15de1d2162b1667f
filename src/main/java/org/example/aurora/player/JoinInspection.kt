/*
 * Suspends until the inspection finishes, without reading its result or rethrowing its failure.
 */
package org.example.aurora.player

import kotlinx.coroutines.Deferred

internal suspend fun joinInspection(inspection: Deferred<StartupMedia?>) {
    inspection.join()
}
