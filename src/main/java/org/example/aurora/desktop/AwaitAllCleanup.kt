/*
 * Waits for each torrent in the batch to finish cleanup, one at a time in list order.
 */
package org.example.aurora.desktop

private suspend fun awaitAllCleanup(batch: List<DesktopTorrent>) {
    batch.forEach { it.awaitCleanup() }
}
