/*
 * Supplies desktop window chrome, a simulated fullscreen mode and a holder for in-app player
 * content. setDesktopPlacement fakes fullscreen: it saves the window's bounds in
 * fullscreenWindows, makes the window floating and stretches it over the whole screen. Any other
 * placement restores those saved bounds. DesktopChrome reads the same map to hide its title bar
 * while fullscreen, and it drops the window from the map when disposed. updateWorkArea keeps a
 * frame's maximized bounds equal to the screen minus its insets.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import java.awt.Color
import java.awt.Frame
import java.awt.Insets
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.RootPaneContainer
import kotlin.ranges.coerceAtLeast

/**
 * Host for in-app playback screens. A feature pushes its player content here;
 * null means nothing is playing.
 */
internal class PlaybackHost {
    /** Feature that opened the playback. */
    var owner: Any? = null
    /**
     * Backed by Compose state, so composables that read it recompose when a feature sets or clears
     * the player content.
     */
    var content by mutableStateOf<(@Composable () -> Unit)?>(null)
}

// Windows in simulated fullscreen, mapped to their bounds before entering it.
internal val fullscreenWindows: SnapshotStateMap<ComposeWindow, Rectangle> = mutableStateMapOf()

/**
 * The default factory throws, so reading this without a provider above in the composition fails at
 * runtime.
 */
internal val LocalPlaybackHost: ProvidableCompositionLocal<PlaybackHost> = staticCompositionLocalOf { error("Playback host unavailable") }

/**
 * Example: screen (0,0,1920,1080) with a 40px bottom inset gives (0,0,1920,1040). coerceAtLeast(1)
 * keeps each size at 1 or more when the insets exceed the screen.
 */
internal fun desktopWorkArea(screen: Rectangle, insets: Insets) = Rectangle(
    screen.x + insets.left,
    screen.y + insets.top,
    (screen.width - insets.left - insets.right).coerceAtLeast(1),
    (screen.height - insets.top - insets.bottom).coerceAtLeast(1)
)


/**
 * Only a Frame has maximizedBounds. Other windows, or a frame with no graphics configuration, are
 * left unchanged.
 */
internal fun Window.updateWorkArea() {
    val frame = this as? Frame ?: return
    val config = frame.graphicsConfiguration ?: return
    val bounds = config.bounds
    val screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(config)
    frame.maximizedBounds = desktopWorkArea(bounds, screenInsets)
}

/**
 * Membership in the map is the only fullscreen flag here, and window.placement is not consulted.
 */
internal fun isDesktopFullscreen(window: ComposeWindow) = window in fullscreenWindows

internal fun setDesktopPlacement(window: ComposeWindow, state: WindowState, target: WindowPlacement) {
    if (target == WindowPlacement.Fullscreen) {
        // Entering twice is a no-op, so the bounds saved on the first entry are kept.
        if (isDesktopFullscreen(window)) return
        fullscreenWindows[window] = Rectangle(window.bounds)
        // The window is set to floating first so that its bounds can then be set freely, and the
        // state is set to match.
        window.placement = WindowPlacement.Floating
        state.placement = WindowPlacement.Floating
        // Covers the screen's full bounds, taskbar area included, whereas maximizing uses the work
        // area.
        window.bounds = Rectangle(window.graphicsConfiguration.bounds)
        return
    }
    // Any non-fullscreen target first restores the bounds saved when entering simulated
    // fullscreen.
    fullscreenWindows.remove(window)?.let { window.bounds = it }
    if (target != WindowPlacement.Fullscreen && window.placement == WindowPlacement.Fullscreen) window.placement = WindowPlacement.Floating
    // Refreshes the maximized bounds for the current screen before maximizing.
    if (target == WindowPlacement.Maximized) window.updateWorkArea()
    // Both the window and the WindowState are set, so the two agree.
    window.placement = target; state.placement = target
}

val LocalPlayerWindow: ProvidableCompositionLocal<Pair<ComposeWindow, WindowState>> = staticCompositionLocalOf { error("Player window unavailable") }

@Composable
fun WindowScope.DesktopChrome(state: WindowState, close: () -> Unit, updates: (() -> Unit)? = null) {
    // fullscreenWindows is a snapshot map, so entering or leaving fullscreen recomposes this
    // chrome.
    val fullscreen = isDesktopFullscreen(window as ComposeWindow)
    DisposableEffect(window) {
        // Paint the window black and keep maximized bounds inside the screen's work area.
        window.background = Color.BLACK; val container = window as? RootPaneContainer; container?.contentPane?.background = Color.BLACK
        // Refreshes only in the NORMAL extended state, so moving the window to another monitor
        // updates the work area for that screen.
        window.updateWorkArea(); val listener = object : ComponentAdapter() { override fun componentMoved(event: ComponentEvent) { val frame = window as? Frame; if (frame?.extendedState == Frame.NORMAL) window.updateWorkArea() } }
        window.addComponentListener(listener)
        // Dropping the window from the map on dispose also discards its saved bounds.
        onDispose { window.removeComponentListener(listener); fullscreenWindows.remove(window) }
    }
    // Returns after the effect is registered, so the listener stays active while the title bar is
    // hidden.
    if (fullscreen) return
    WindowDraggableArea { Row(Modifier.fillMaxWidth().height(36.dp).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text("Aurora", style = MaterialTheme.typography.labelMedium); Spacer(Modifier.weight(1f))
        // The refresh button is shown only when an updates callback is passed.
        if (updates != null) TextButton(updates) { Text("↻", color = LocalContentColor.current.copy(alpha = 0.92f)) }
        // Minimize
        TextButton({ state.isMinimized = true }, Modifier.width(48.dp)) { Text("—", color = LocalContentColor.current.copy(alpha = 0.92f)) }
        // Toggle between maximized and floating.
        TextButton({ setDesktopPlacement(window as ComposeWindow, state, if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized) }, Modifier.width(48.dp)) {
            Text("▢", color = LocalContentColor.current.copy(alpha = 0.92f))
        }
        // Closing is delegated wholly to the caller.
        TextButton(close, Modifier.width(48.dp)) { Text("×", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f)) }
    } }
}
