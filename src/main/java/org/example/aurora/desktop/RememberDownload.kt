/*
 * Passes the current session, profile and pin to offline downloads; a null session throws.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal fun rememberDownload(offline: OfflineDownloads, profile: Profile, pin: String?, session: MutableState<Session?>) {
    offline.remember(session.value!!, profile, pin)
}
