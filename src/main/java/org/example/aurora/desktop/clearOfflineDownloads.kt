/*
 * Empties the given offline downloads by delegating to its clear method.
 */
package org.example.aurora.desktop

internal fun clearOfflineDownloads(downloads: OfflineDownloads) { downloads.clear() }
