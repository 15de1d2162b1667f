/*
 * Removes the stored pack, empties the vault, then clears offline downloads.
 */
package org.example.aurora.desktop

internal suspend fun clearLocalData(store: DesktopStore, vault: WindowsVault, offline: OfflineDownloads) { store.removePack(); vault.write(null); offline.clear() }
