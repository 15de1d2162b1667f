package org.example.aurora.desktop

/**
 * Only status and error change; every other field of the row is kept.
 */
internal fun pauseRow(downloads: DesktopDownloads, row: SavedVideo) {
    downloads.update(row.id) {
        it.copy(status = "paused", error = "Transferência interrompida.")
    }
}
