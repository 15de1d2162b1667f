/*
 * Shows modal dialogs through a shared overlay host rather than where they are called. InAppDialog
 * adds an entry to the host from LocalOverlayHost while it is in composition and removes it on
 * dispose. OverlayLayer composes every entry the host holds. Each entry re-provides the caller's
 * composition locals, so theme and other locals still reach a dialog that is drawn elsewhere. The
 * dialog dims the screen behind a centred card and calls close on a scrim click, on Escape or on a
 * popup dismiss request, and AlertDialog lays out a title, scrolling text and buttons inside that
 * card.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Reading this with no OverlayHost provided higher up fails at once with this error, so every
 * InAppDialog or AlertDialog must sit below a provider.
 */
val LocalOverlayHost: ProvidableCompositionLocal<OverlayHost> = staticCompositionLocalOf<OverlayHost> {
    error("Overlay host unavailable")
}

@Composable
fun OverlayLayer(host: OverlayHost) {
    // Loops over a copy of the entries so that a dialog added or removed while drawing does not
    // change the list being walked. Keying by owner keeps each dialog's remembered state, such as
    // its focus requester or scroll position, with that dialog when an earlier one closes and the
    // order shifts.
    host.entries.toList().forEach { entry ->
        key(entry.owner) {
            entry.draw()
        }
    }
}

@Composable
fun InAppDialog(
    close: () -> Unit,
    title: String? = null,
    width: Dp = 480.dp,
    height: Dp = 460.dp,
    content: @Composable () -> Unit,
) {
    val host = LocalOverlayHost.current
    // A new identity object for each dialog instance; it keys the effect and lets onDispose remove
    // only this dialog's entry.
    val owner = remember {
        Any()
    }
    // The entry lambda is built once per effect run, so it reads content and close through these
    // updated states; without them it would keep calling the first lambdas passed in.
    val latestContent by rememberUpdatedState(content)
    val latestClose by rememberUpdatedState(close)
    // Captured here so the entry, though composed under OverlayLayer, sees this caller's locals.
    val context = currentCompositionLocalContext
    // Restarts only when host or owner change, so title, width and height are fixed at the values
    // of the run that built the entry.
    DisposableEffect(host, owner) {
        val entry = OverlayHost.Entry(owner = owner) {
            CompositionLocalProvider(context) {
                val focus = remember {
                    FocusRequester()
                }
                // Asks for focus once, when the entry first composes, so key events reach the
                // scrim's preview handler.
                LaunchedEffect(Unit) {
                    focus.requestFocus()
                }
                BoxWithConstraints(
                    Modifier.fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .clickable(
                            onClick = { latestClose() },
                        )
                        .focusRequester(focus)
                        .focusable()
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                                // Only a key-down of Escape closes the dialog, and returning true
                                // consumes it; key-ups and all other keys return false and pass
                                // on.
                                latestClose()
                                true
                            } else {
                                false
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Keeps at least 20 dp free on each side: in a 400 dp wide window the 480 dp
                    // default width becomes 360 dp.
                    val cardWidth = width.coerceAtMost(maxWidth - 40.dp)
                    val cardHeight = height.coerceAtMost(maxHeight - 40.dp)
                    // The card is drawn in a focusable popup centred over the scrim, and the
                    // popup's dismiss request also calls close.
                    Popup(
                        alignment = Alignment.Center,
                        onDismissRequest = { latestClose() },
                        properties = PopupProperties(focusable = true),
                    ) {
                        // Clickable surface swallows clicks on the card itself
                        Surface(
                            modifier = Modifier.width(cardWidth)
                                .height(cardHeight),
                            onClick = {},
                            shape = RoundedCornerShape(22.dp),
                            border = BorderStroke(
                                1.dp,
                                MaterialTheme.colorScheme.outlineVariant,
                            ),
                        ) {
                            Column {
                                // With no title, the header row and its Close button are left out.
                                if (title != null) {
                                    Row(
                                        Modifier.fillMaxWidth()
                                            .padding(
                                                start = 20.dp,
                                                top = 8.dp,
                                                end = 8.dp,
                                                bottom = 8.dp,
                                            ),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            text = title,
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                        TextButton(
                                            onClick = { latestClose() },
                                        ) {
                                            Text("Close")
                                        }
                                    }
                                }
                                // A weight of 1 gives the content whatever height the header
                                // leaves, which is the whole card when there is no title.
                                Box(
                                    Modifier.weight(1f)
                                        .fillMaxWidth(),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    latestContent()
                                }
                            }
                        }
                    }
                }
            }
        }
        // From here OverlayLayer draws the dialog, and it stays drawn only as long as this
        // composable remains in composition.
        host.entries.add(entry)
        onDispose {
            // Removes by owner rather than by entry reference, so every entry registered under
            // this dialog's owner is cleared.
            host.entries.removeAll { it.owner == owner }
        }
    }
}

/**
 * Builds an alert layout inside a fixed 500 by 440 dp InAppDialog that has no title bar and so no
 * Close button; the title slot is drawn inside the padded column instead.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    InAppDialog(
        close = onDismissRequest,
        width = 500.dp,
        height = 440.dp,
    ) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            if (title != null) {
                title()
            }
            // Takes the height left over and scrolls, so long text cannot push the buttons off the
            // card.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                if (text != null) {
                    text()
                }
            }
            // Buttons sit at the right, with dismiss to the left of confirm; when dismissButton is
            // null only confirm is shown.
            Row(
                Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (dismissButton != null) {
                    dismissButton()
                }
                confirmButton()
            }
        }
    }
}
