/*
 * Unlocks a profile with its pin, records it for offline downloads, then selects it.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlockProfile(
    member: MemberClient,
    profile: Profile,
    pin: String,
    offline: OfflineDownloads,
    session: MutableState<Session?>,
    profileState: MutableState<Profile?>,
) {
    // If this throws, nothing is recorded and the selected profile stays unchanged.
    member.unlock(profile.id, pin)
    withContext(Dispatchers.IO) { rememberDownload(offline, profile, pin, session) }
    profileState.value = profile
}
