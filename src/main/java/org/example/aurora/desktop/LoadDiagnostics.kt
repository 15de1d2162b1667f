/*
 * Suspends until the given native player returns its diagnostics, and returns them unchanged.
 */
package org.example.aurora.desktop

private suspend fun loadDiagnostics(active: NativePlayer) = active.diagnostics()
