/*
 * Drops the vault's stored value after a failed request, and also clears offline downloads on HTTP
 * 401/403.
 */
package org.example.aurora.desktop

import java.net.HttpURLConnection
import org.example.aurora.diagnostics.HttpFailure

private suspend fun clearAfterFailure(vault: WindowsVault, error: Exception, offline: OfflineDownloads) {
    vault.write(null)
    // Non-HttpFailure errors yield a null status, so only the vault is cleared.
    val status = (error as? HttpFailure)?.status
    if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) offline.clear()
}
