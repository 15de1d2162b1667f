/*
 * Tries to unlock an offline grant with the entered PIN on the IO dispatcher; success stores the
 * grant and closes the dialog, while an exception or null result shows an error.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The PIN field is emptied whether or not the unlock succeeded.
 */
internal suspend fun unlockOfflineGrant(
    offline: OfflineDownloads, offlinePinState: MutableState<String>, errorState: MutableState<String?>, offlineGrantState: MutableState<OfflineGrant?>, offlineDialogState: MutableState<Boolean>
) { val grant = withContext(Dispatchers.IO) { runCatching { grantOfflineAccess(offline, offlinePinState) }.getOrNull() }; if (grant == null) errorState.value = "PIN incorreto ou temporariamente bloqueado." else { offlineGrantState.value = grant; offlineDialogState.value = false }; offlinePinState.value = "" }
