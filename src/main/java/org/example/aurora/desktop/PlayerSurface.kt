/*
 * Embeds a Swing video panel in Compose and floats two borderless popup windows, owned by the host
 * window, over the top and bottom edges of that panel, each showing Compose content. One shared
 * updater places and shows or hides the popups. It runs when the host window or the video moves,
 * resizes or is shown, after each recomposition, and once after the panel is attached. An
 * AtomicBoolean marks disposal so that queued Swing callbacks stop touching disposed windows. In
 * startup mode the top popup covers the whole video and the bottom popup is hidden.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.platform.LocalDensity

import java.awt.Color
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities

/** Hosts native video and synchronizes Compose controls with the video bounds. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerSurface(
    video: JPanel,
    visible: Boolean,
    modifier: Modifier,
    attached: () -> Unit,
    startup: Boolean = false,
    onStartupHidden: () -> Unit = {},
    top: @Composable () -> Unit,
    bottom: @Composable () -> Unit,
) {
    // The owner's layered pane is the container for both ComposePanels, and the owner is the
    // parent of both popups.
    val owner = LocalPlayerWindow.current.first
    val context = currentCompositionLocalContext
    // Updated states let the long-lived listeners and panel contents read the latest lambdas and
    // flags without recreating any window.
    val currentTop = rememberUpdatedState(top)
    val currentBottom = rememberUpdatedState(bottom)
    val shown = rememberUpdatedState(visible)
    val starting = rememberUpdatedState(startup)
    val startupHidden = rememberUpdatedState(onStartupHidden)
    val density = LocalDensity.current.density
    val alive = remember { AtomicBoolean(true) }
    // With isDisposeOnRemove false, the panels are disposed only in onDispose below.
    val topPanel = remember {
        ComposePanel().apply {
            background = Color.BLACK; isOpaque = true; isDisposeOnRemove = false; windowContainer = owner.layeredPane
        }
    }
    val bottomPanel = remember {
        ComposePanel().apply {
            background = Color.BLACK; isOpaque = true; isDisposeOnRemove = false; windowContainer = owner.layeredPane
        }
    }
    val bars = remember {
        listOf(topPanel, bottomPanel).map { panel ->
            JWindow(owner).apply {
                background = Color.BLACK
                // A non-focusable popup never takes keyboard focus from the owner.
                focusableWindowState = false
                type = Window.Type.POPUP
                contentPane.background = Color.BLACK
                contentPane.add(panel)
            }
        }
    }
    val updateBars = rememberUpdatedState {
        sync(alive, video, owner, bars, density, shown, starting, startupHidden)
    }
    DisposableEffect(owner) {
        // Passing the captured context on gives the panels' separate compositions the caller's
        // composition locals.
        topPanel.setContent { CompositionLocalProvider(context) { currentTop.value() } }
        bottomPanel.setContent { CompositionLocalProvider(context) { currentBottom.value() } }
        val listener = object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) = updateBars.value()
            override fun componentResized(e: ComponentEvent) = updateBars.value()
            override fun componentShown(e: ComponentEvent) = updateBars.value()
            // Hiding skips sync and just hides both popups.
            override fun componentHidden(e: ComponentEvent) = bars.forEach { it.isVisible = false }
        }
        owner.addComponentListener(listener); video.addComponentListener(listener)
        onDispose {
            // Clearing alive first makes any pending invokeLater or sync return before the windows
            // are disposed.
            alive.set(false); owner.removeComponentListener(listener); video.removeComponentListener(listener); bars.forEach {
            it.dispose()
        }; topPanel.dispose(); bottomPanel.dispose()
        }
    }
    // The factory returns the video. The deferred sync then runs once it has been added, and
    // attached is called only if this has not been disposed.
    SwingPanel(
        background = androidx.compose.ui.graphics.Color.Black, modifier = modifier, factory = {
        SwingUtilities.invokeLater { if (alive.get()) { updateBars.value(); attached() } }; video
    }, update = { updateBars.value() })
    // Re-syncs after every recomposition so that changes to visible or startup take effect.
    SideEffect { updateBars.value() }
}

private fun sync(
    alive: AtomicBoolean,
    video: JPanel,
    owner: ComposeWindow,
    bars: List<JWindow>,
    density: Float,
    shown: State<Boolean>,
    starting: State<Boolean>,
    startupHidden: State<() -> Unit>,
) {
    if (!alive.get()) return
    // A minimized owner, where the ICONIFIED bit is set, counts as not visible.
    val videoVisible = video.isShowing && owner.isVisible && owner.extendedState and java.awt.Frame.ICONIFIED == 0
    val display = (shown.value || starting.value) && videoVisible
    if (!display) {
        bars.forEach { it.isVisible = false }
        // The callback fires on every sync that hides the popups while the video is visible and
        // startup is off.
        if (!starting.value && videoVisible) startupHidden.value(); return
    }
    val point = video.locationOnScreen
    // With density 2 outside startup, the top bar is 144 px and the bottom bar 288 px.
    val height = listOf(
        if (starting.value) video.height else (72 * density).toInt(),
        (144 * density).toInt()
    )
    bars.forEachIndexed { index, bar ->
        if (starting.value && index == 1) {
            bar.isVisible = false
            return@forEachIndexed
        }
        // For a 600 px video and a 288 px bar, y is point.y plus 312. For a 200 px video, the
        // offset is clamped to 0 and the height to 200.
        val bounds = Rectangle(
            point.x,
            point.y + if (index == 0) 0 else (video.height - height[index]).coerceAtLeast(0),
            video.width,
            height[index].coerceAtMost(video.height)
        )
        // toFront runs only when the bounds changed or the bar was hidden, so unchanged syncs do
        // not restack the popups.
        val changed = bar.bounds != bounds || !bar.isVisible
        bar.bounds = bounds
        if (!bar.isVisible) bar.isVisible = true
        if (changed) bar.toFront()
    }
    if (!starting.value) startupHidden.value()
}
