package org.example.aurora.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.nio.file.Path
import org.example.aurora.addons.Catalog
import org.example.aurora.addons.cinemaCountry
import org.example.aurora.player.StreamingTorrentEngine

internal val mint = Color(0xFF58D4BD)

private val background = Color(0xFF0B1220)

internal val panel = Color(0xFF152033)

/**
 * A movie catalog qualifies only with a "cinema" extra whose options are null, meaning any value
 * is accepted, or include the current cinemaCountry().
 */
internal fun Catalog.supportsCinemaFilter(): Boolean = type == "movie" &&
    extra.any { it.name == "cinema" && (it.options == null || cinemaCountry() in it.options) }

@Composable
private fun ApplicationScope.applicationContent(
    startup: Any,
    root: Path,
    applicationScope: ApplicationScope,
) {
    DisposableEffect(Unit) {
        // This runs outside runCatching, so a failure here is not swallowed.
        NativeVideo.prepare()
        // Start the playback runtime; a failure here must not prevent the window from opening.
        runCatching {
            // Uses LocalReferenceRuntime only when a local reference config exists; otherwise
            // NativeTorrent must be configured before the torrent engine starts.
            if (LocalReferenceConfig.configured() != null) LocalReferenceRuntime.start()
            else {
                NativeTorrent.configure()
                StreamingTorrentEngine.startPreparedRuntime()
            }
        }
        // Nothing is released here.
        onDispose {}
    }
    val windowState = rememberWindowState(width = 1200.dp, height = 700.dp)
    Window(
        onCloseRequest = applicationScope::exitApplication,
        state = windowState,
        title = DesktopConfig.title + " · Windows — prévia",
        undecorated = true,
    ) {
        var updatesOpen by remember { mutableStateOf(false) }
        // Keyed on Unit, this runs once when the window content first composes.
        LaunchedEffect(Unit) {
            window.toFront()
        }
        MaterialTheme(
            colorScheme = darkColorScheme(primary = mint, onPrimary = background, background = background, surface = panel),
        ) {
            val overlayHost = remember { OverlayHost() }
            val systemClipboard = LocalClipboard.current
            // Keyed on systemClipboard, so the wrapper is rebuilt whenever the provided clipboard
            // changes.
            val clipboard = remember(systemClipboard) { ResilientClipboard(systemClipboard) }
            CompositionLocalProvider(
                LocalDiagnostics provides remember { DesktopDiagnosticsHost() },
                LocalOverlayHost provides overlayHost,
                LocalClipboard provides clipboard,
            ) {
                mainWindowLocalsContent(applicationScope, overlayHost, windowState, startup, root, updatesOpen) { updatesOpen = it }
            }
        }
    }
}
