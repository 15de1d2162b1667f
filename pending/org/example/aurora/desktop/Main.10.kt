package org.example.aurora.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Hosts the app content with the playback view, when there is one, drawn over it.
@Composable
private fun DesktopAppLayout(
    store: DesktopStore,
    vault: WindowsVault,
    playback: PlaybackHost,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        DesktopAppContent(store = store, vault = vault)
        // Drawn last, so it sits above the app content. Null draws nothing.
        playback.content?.invoke()
    }
}

// Monotonic clock in milliseconds, used to date session verification.
private fun sessionClock(): Long = System.nanoTime() / 1_000_000L

private fun DisposableEffectScope.diagnosticsEffect(
    diagnostics: DesktopDiagnosticsHost,
    scope: CoroutineScope,
    installation: MutableState<Installation>,
    member: MemberClient,
): DisposableEffectResult {
    // Failures are only sent to the member service for managed installations.
    diagnostics.report = { stage, failureClass, error ->
        if (installation.value.managed) {
            // managed is read when each failure happens, so an installation change applies without
            // re-running this effect.
            scope.launch { member.report(stage, failureClass, error) }
        }
    }
    // Artwork failures go through report, so they too are sent only for managed installations.
    posters.failure = { diagnostics.report("artwork", "image_load_failed", it) }
    return onDispose(diagnostics::shutdown)
}

private fun DisposableEffectScope.noticesEffect(
    session: MutableState<Session?>,
    account: MutableState<Boolean>,
    notices: MutableState<DesktopNotices?>,
): DisposableEffectResult {
    // The tray only exists while the signed-in member is active.
    val access = session.value?.member?.active == true
    // The tray's callback sets the account flag to true.
    val tray = if (access) DesktopNotices { account.value = true } else null
    notices.value = tray
    return onDispose {
        // Shuts down the tray this effect created, even if notices.value has changed since.
        tray?.shutdown()
    }
}

private fun DisposableEffectScope.downloadsEffect(downloads: DesktopDownloads): DisposableEffectResult =
    onDispose(downloads::shutdown)
