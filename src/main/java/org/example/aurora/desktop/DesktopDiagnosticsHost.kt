package org.example.aurora.desktop

class DesktopDiagnosticsHost {
    /**
     * Defaults to a no-op, so reports are dropped until replaced.
     */
    var report: (site: String, message: String, throwable: Throwable) -> Unit = { _, _, _ -> }
}
