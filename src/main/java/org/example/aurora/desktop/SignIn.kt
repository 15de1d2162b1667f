package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.aurora.diagnostics.HttpFailure

internal suspend fun signIn(
    member: MemberClient,
    user: String,
    password: String,
    register: Boolean,
    offline: OfflineDownloads,
    installation: MutableState<Installation>,
    session: MutableState<Session?>,
    sessionVerifiedAt: MutableState<Long?>,
    vault: WindowsVault,
    profile: MutableState<Profile?>,
) {
    try {
        member.authenticate(user, password, installation.value.deviceId, register)
            .also { session.value = it }
        sessionVerifiedAt.value = sessionClock()
        offline.clear()
    } catch (failure: HttpFailure) {
        // A conflict here means the chosen user name is already taken.
        if (register && failure.status == 409) {
            // A 409 is reworded only when registering; otherwise the original failure is rethrown.
            throw HttpFailure(409, "Este nome de utilizador já está a ser usado. Escolhe outro.")
        }
        throw failure
    } finally {
        // Runs on the IO dispatcher whether authentication succeeds or throws, so credentials are
        // stored even after a failure.
        withContext(Dispatchers.IO) { storeMemberToken(vault, member) }
    }
    // Reached only on success, so a failure keeps the current profile.
    profile.value = null
}
