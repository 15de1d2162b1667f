package org.example.aurora.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.application
import java.nio.file.Path

internal val mint = Color(0xFF58D4BD)
private val background = Color(0xFF0B1220)
internal val panel = Color(0xFF152033)
internal val muted = Color(0xFFACB9CD)

fun main(args: Array<String>) {
    // Camadas do Compose renderizadas como janelas próprias.
    System.setProperty("compose.layers.type", "WINDOW")
    // Service and base previews use separate folders, under LOCALAPPDATA or the home directory
    // when that is unset.
    val root = Path.of(
        System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
        "Aurora",
        if (DesktopConfig.service) "ServicePreview" else "BasePreview",
    )
    // A store failure is kept as a Result rather than thrown, so the application still starts.
    val startup = runCatching { DesktopStore(root) }
    application {
        mainLambda1(startup, root, this)
    }
}

@Composable
private fun DesktopApp(store: DesktopStore, vault: WindowsVault) {
    val scope = rememberCoroutineScope()
    // Remembered, so the files are read once rather than on every recomposition; a failure stays
    // remembered too.
    val downloads = remember {
        runCatching { DesktopDownloads(store.directory.resolve("downloads"), scope) }
    }
    val history = remember {
        runCatching { WatchHistory(store.directory.resolve("history.dpapi")) }
    }
    val availableDownloads = downloads.getOrNull()
    // Returning here means the locals below are only provided when both loads succeeded.
    if (availableDownloads == null) {
        Text("Não foi possível ler os downloads. Os dados foram preservados.")
        return
    }
    if (history.isFailure) {
        Text("Não foi possível ler o histórico. Os dados foram preservados.")
        return
    }
    val playback = remember { PlaybackHost() }
    CompositionLocalProvider(
        LocalDownloads provides availableDownloads,
        LocalHistory provides history.getOrThrow(),
        LocalPlaybackHost provides playback,
    ) {
        desktopAppLambda5(store, vault, playback)
    }
}

@Composable
private fun Brand() {
    Text("aurora.", style = MaterialTheme.typography.headlineMedium, color = mint)
}
