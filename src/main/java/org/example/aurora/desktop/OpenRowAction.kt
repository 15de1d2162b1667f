/*
 * Binds one row to an open callback as a no-argument handler.
 */
package org.example.aurora.desktop

internal class OpenRowAction(
    private val open: (DesktopAvailabilityEntry) -> Unit,
    private val row: DesktopAvailabilityEntry,
) : () -> Unit {
    override fun invoke() {
        open(row)
    }
}
