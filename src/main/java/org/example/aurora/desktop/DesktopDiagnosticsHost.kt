package org.example.aurora.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

class DesktopDiagnosticsHost {
    /**
     * Defaults to a no-op, so reports are dropped until replaced.
     */
    var report: (site: String, message: String, throwable: Throwable) -> Unit = { _, _, _ -> }

    /**
     * Runs [block] and reports its failure under [label], by the failure's class; the result is
     * handed back either way.
     */
    inline fun <T> run(label: String, block: () -> Result<T>): Result<T> =
        block().onFailure { report(label, it.javaClass.simpleName, it) }
}

// Defaults to a fresh host when no provider is present in the composition.
val LocalDiagnostics: ProvidableCompositionLocal<DesktopDiagnosticsHost> = staticCompositionLocalOf { DesktopDiagnosticsHost() }
