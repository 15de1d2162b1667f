package org.example.aurora.desktop

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import org.example.aurora.downloads.DownloadSpeed

internal suspend fun CoroutineScope.trackSpeed(
    downloads: DesktopDownloads,
    row: SavedVideo,
    measuring: AtomicReference<DesktopTorrent?>,
    transferred: AtomicLong,
) {
    val meter = DownloadSpeed()
    while (isActive) {
        // Reading the count may block, so it runs on the IO dispatcher.
        val bytes = withContext(Dispatchers.IO) { bytesReceived(measuring, transferred) }
        // The nanoTime value is scaled to milliseconds. Only this row's entry is replaced; other
        // rows stay unchanged.
        downloads.speeds.value = downloads.speeds.value + (row.id to meter.sample(System.nanoTime() / 1_000_000, bytes))
        delay(1_000)
    }
}
