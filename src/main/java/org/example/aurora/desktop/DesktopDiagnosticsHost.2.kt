package org.example.aurora.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Defaults to a fresh host when no provider is present in the composition.
val LocalDiagnostics: ProvidableCompositionLocal<DesktopDiagnosticsHost> = staticCompositionLocalOf { DesktopDiagnosticsHost() }
