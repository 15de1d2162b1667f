package org.example.aurora.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.nio.file.Path

// Builds the main window's content: a full-size box holding the surface, the updates dialog and the overlay layer.
// Declared elsewhere in this file:
//   private fun SurfaceContent(window: FrameWindowScope, windowState: WindowState, application: ApplicationScope, updatesOpen: MutableState<Boolean>, startup: Any, root: Path)

private val background = Color(0xFF0B1220)

@Composable
private fun FrameWindowScope.WindowContent(
    windowState: WindowState,
    application: ApplicationScope,
    overlays: OverlayHost,
    updatesOpen: MutableState<Boolean>,
    startup: Any,
    root: Path,
) {
    Box(Modifier.fillMaxSize()) {
        Surface(Modifier.fillMaxSize(), color = background) {
            // Qualified receiver passes the window scope; a bare this would resolve to BoxScope.
            SurfaceContent(this@WindowContent, windowState, application, updatesOpen, startup, root)
        }
        val updatesDialogOpen = updatesOpen.value
        // Unkeyed, so the same setter lambda is reused across recompositions; it writes to the
        // state captured on first composition.
        val updatesDialogOpenChange = remember {
            { value: Boolean -> updatesOpen.value = value }
        }
        // Rebuilt only when application changes.
        val updatesExit = remember(application) {
            application::exitApplication
        }
        WindowsUpdateDialog(
            open = updatesDialogOpen,
            onOpenChange = updatesDialogOpenChange,
            application = updatesExit,
        )
        // Drawn last among the box's children, so overlays sit above the surface and the updates
        // dialog.
        OverlayLayer(overlays)
    }
}
