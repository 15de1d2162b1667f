/*
 * Logs the member out remotely, always wipes the vault and offline data on the IO dispatcher,
 * resets session, profile and grant state, then rethrows any logout failure.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutAndClear(
    member: MemberClient, vault: WindowsVault, offline: OfflineDownloads, sessionState: MutableState<Session?>, profileState: MutableState<Profile?>, offlineGrantState: MutableState<OfflineGrant?>
) {
    var failure: Throwable? = null
    // The failure is held so that local clearing and the state reset still run.
    try { member.logout() } catch (error: Throwable) { failure = error }
    withContext(Dispatchers.IO) { clearVaultAndOffline(vault, offline) }
    sessionState.value = null; profileState.value = null; offlineGrantState.value = null; failure?.let { throw it }
}
