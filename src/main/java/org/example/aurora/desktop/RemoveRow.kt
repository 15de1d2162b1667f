/*
 * Deletes a row from the manager by its id alone.
 */
package org.example.aurora.desktop

internal suspend fun removeRow(
    manager: DesktopAvailability,
    row: DesktopAvailabilityEntry,
) {
    manager.remove(row.id)
}
