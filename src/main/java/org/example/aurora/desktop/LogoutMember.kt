/*
 * Signs a member out by first wiping local data on the IO dispatcher, then logging out remotely,
 * then resetting session and profile and reloading the installation from the store.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutMember(
    member: MemberClient, store: DesktopStore, sessionState: MutableState<Session?>, vault: WindowsVault, offline: OfflineDownloads, profileState: MutableState<Profile?>, installationState: MutableState<Installation>
) {
    // With a token held, only an admin session may go on
    check(member.token == null || sessionState.value?.member?.role == "admin")
    withContext(Dispatchers.IO) { clearLocalData(store, vault, offline) }
    // Only cancellation propagates; other logout errors are ignored because local data is already
    // gone.
    try { member.logout() } catch (error: Exception) { if (error is CancellationException) throw error }
    sessionState.value = null; profileState.value = null
    installationState.value = store.value
}
