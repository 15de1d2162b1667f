/*
 * Unlocks offline downloads using the PIN currently held in offlinePin.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal suspend fun grantOfflineAccess(offline: OfflineDownloads, offlinePin: MutableState<String>): OfflineGrant = offline.unlock(offlinePin.value)
