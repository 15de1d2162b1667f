/*
 * Remembers the startup plan when one is set, then records an analysis_saved event.
 */
package org.example.aurora.desktop

import kotlin.jvm.internal.Ref

internal suspend fun LocalReferenceSession.saveAnalysis(
    plan: Ref.ObjectRef<LocalReferenceStartupPlan>,
) {
    plan.element?.remember()
    event(name = "analysis_saved")
}
