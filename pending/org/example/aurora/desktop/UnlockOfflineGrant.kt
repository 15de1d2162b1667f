package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the PIN check on the IO dispatcher. A null grant shows the error and keeps the dialog open.
 * The PIN field is reset either way.
 */
private suspend fun unlockOfflineGrant(
    offline: OfflineDownloads, offlinePinState: MutableState<String>, errorState: MutableState<String?>, offlineGrantState: MutableState<OfflineGrant?>, offlineDialogState: MutableState<Boolean>
) { val grant = withContext(Dispatchers.IO) { offlineGrantFor(offline, offlinePinState) }; if (grant == null) setError(errorState, "PIN incorreto ou temporariamente bloqueado.") else { setOfflineGrant(offlineGrantState, grant); setOfflineDialog(offlineDialogState, false) }; setOfflinePin(offlinePinState, "") }
