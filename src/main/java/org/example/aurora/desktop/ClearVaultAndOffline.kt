/*
 * Writes null to the vault, then clears offline downloads; the desktop store is untouched.
 */
package org.example.aurora.desktop

internal suspend fun clearVaultAndOffline(vault: WindowsVault, offline: OfflineDownloads) { vault.write(null); offline.clear() }
