/*
 * Clears offline downloads by delegating to the given OfflineDownloads instance.
 */
package org.example.aurora.desktop

private suspend fun clearOffline(offline: OfflineDownloads) = offline.clear()
