package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.UrlPolicy

// Add-ons screen: URL preview, pack install/remove buttons, status message, installed list and preview dialog.
@Composable
private fun Addons(
    installation: Installation,
    update: (List<Addon>) -> Unit,
    installPack: () -> Unit,
    removePack: (() -> Unit)?,
    busy: Boolean,
) {
    var url by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<Addon?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val client = remember { AddonClient(UrlPolicy(false)) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Os teus add-ons", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // Installing the pack is offered only for installations that are not managed.
        if (!installation.managed) OutlinedButton(installPack, Modifier.focusRing(), enabled = !busy) { Text("Instalar pack de AddOns") }
        // No remove button appears when no remove action is passed.
        removePack?.let { remove -> OutlinedButton(remove, Modifier.focusRing(), enabled = !busy) { Text("Remover pack de AddOns") } }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                url,
                { url = it },
                Modifier.focusRing().weight(1f),
                label = { Text("URL do addon") },
                singleLine = true,
            )
            // Enabled only when idle, not busy and the URL is not blank, so a second fetch cannot
            // start from here while one is running.
            Button({
                // Clearing the old message before fetching keeps a previous error from showing
                // next to a new result.
                loading = true
                message = null
                scope.launch {
                    try {
                        // The preview is set only on success, so a failed fetch never opens the
                        // dialog.
                        val addon = client.fetchManifest(url)
                        preview = addon
                    } catch (cause: Throwable) {
                        // Falls back to a fixed text when the exception carries no message.
                        message = cause.message ?: "Não foi possível obter o manifesto."
                    } finally {
                        // Runs on success and failure alike, so the button always becomes usable
                        // again.
                        loading = false
                    }
                }
            }, Modifier.focusRing(), enabled = !loading && !busy && url.isNotBlank()) {
                Text("Pré-visualizar")
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) { installedList(installation, busy, update, this) }
    }
    // The dialog stays open while a preview is set; dismissing it clears the preview.
    preview?.let { addon ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { addonDialogAction(update, installation, addon, { preview = null }, { url = "" }) },
            dismissButton = addonDialogDismiss { preview = null },
            title = addonDialogTitle(addon),
            text = addonDialogBody(addon),
        )
    }
}
