package org.example.aurora.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.nio.file.Path
import kotlin.Result

@Composable
private fun MainWindowContent(
    window: FrameWindowScope,
    windowState: WindowState,
    application: ApplicationScope,
    updatesOpen: MutableState<Boolean>,
    startup: Result<DesktopStore>,
    root: Path,
) {
    Column {
        // Keyed on application so the method reference stays the same across recompositions unless
        // the application scope changes.
        val exitApplication = remember(application) { application::exitApplication }
        // Remembered without a key, so this lambda keeps the updatesOpen state from the first
        // composition and the chrome gets the same instance each time.
        val openUpdates = remember { { updatesOpen.value = true } }
        DesktopChrome(window, windowState, exitApplication, openUpdates)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Descendants read the AWT window and its state from this local instead of taking them
            // as parameters.
            CompositionLocalProvider(LocalPlayerWindow provides (window.window to windowState)) {
                StartupContent(startup, root)
            }
        }
    }
}

@Composable
private fun StartupContent(startup: Result<DesktopStore>, root: Path) {
    // A failed startup shows only a fixed message: no store is opened and nothing here retries.
    startup.fold(
        onSuccess = { store ->
            DesktopApp(store, WindowsVault(root.resolve("session.dpapi")))
        },
        onFailure = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Não foi possível abrir a configuração local.\nOs dados foram preservados. Contacta o administrador.")
            }
        }
    )
}
