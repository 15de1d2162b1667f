/*
 * Checks a signed Windows update feed against the installed version and drives the dialog that
 * offers, downloads and installs the newer build. parseWindowsRelease reads a JSON envelope,
 * verifies an Ed25519 signature over the base64 payload, and only then reads the row for the
 * service or base edition; it returns a WindowsRelease only when that version is strictly newer
 * than current. WindowsUpdateDialog asks WindowsUpdater for a release, keeps checking, downloading
 * and progress in remembered Compose state, and calls quit once download and install both succeed.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.example.aurora.addons.protocolJson
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

/**
 * Drops any suffix after the first '-', then requires exactly three dot-separated groups of one to
 * four digits, so the result always has three elements: "2.10.3-beta" gives [2, 10, 3], while
 * "2.10" throws IllegalArgumentException.
 */
fun windowsVersion(value: String): List<Int> {
    val stable = value.substringBefore('-')
    require(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}").matches(stable))
    return stable.split('.').map(String::toInt)
}

fun parseWindowsRelease(
    document: ByteArray,
    key: PublicKey,
    service: Boolean,
    current: String,
): WindowsRelease? {
    // The 32 KiB cap is checked before any parsing, so an oversized document fails at once with
    // IllegalArgumentException.
    require(document.size <= 32 * 1024)
    val envelope = protocolJson.parseToJsonElement(document.toString(Charsets.UTF_8)).jsonObject
    val payload =
        Base64.getDecoder().decode(envelope.getValue("payload").jsonPrimitive.content)
    val signature =
        Base64.getDecoder().decode(envelope.getValue("signature").jsonPrimitive.content)
    // Ed25519 signatures are always 64 bytes, so any other length is rejected before verification.
    require(payload.size <= 16 * 1024 && signature.size == 64)
    // The signature covers the raw payload bytes and is checked before the payload is parsed, so
    // no feed field is read unless it was signed with key.
    val verifier = Signature.getInstance("Ed25519")
    verifier.initVerify(key)
    verifier.update(payload)
    if (!verifier.verify(signature)) {
        throw IllegalArgumentException("Assinatura da atualização inválida.")
    }
    val feed = protocolJson.parseToJsonElement(payload.toString(Charsets.UTF_8)).jsonObject
    require(feed.getValue("schema").jsonPrimitive.int == 1)
    val edition = if (service) "service" else "base"
    val row = feed.getValue(edition).jsonObject
    val version = row.getValue("version").jsonPrimitive.content
    val parts = windowsVersion(version)
    // windowsVersion strips suffixes, so this separate check is what rejects a prerelease such as
    // "2.1.0-rc1".
    require(!version.contains('-'))
    val name = row.getValue("installer").jsonPrimitive.content
    // The installer name must match edition and version exactly, e.g. service with 2.1.0 requires
    // "aurora-service-2.1.0.exe".
    require(name == "aurora-$edition-$version.exe")
    val result = WindowsRelease(
        version,
        name,
        row.getValue("bytes").jsonPrimitive.long,
        row.getValue("sha256").jsonPrimitive.content,
    )
    // Size must lie between 1,000,000 and 500,000,000 bytes inclusive, and the hash must be 64
    // lowercase hex characters.
    require(result.bytes in 1_000_000L..<500_000_001L && result.sha256.matches(Regex("[a-f0-9]{64}")))
    val old = windowsVersion(current)
    // The first differing component decides: new [2, 1, 0] against current [2, 0, 9] differs at
    // index 1 and 1 > 0 returns the release; equal or older versions return null.
    val different = parts.indices.firstOrNull { parts[it] != old[it] }
    if (different != null) return if (parts[different] > old[different]) result else null
    return null
}

fun windowsUpdateBase(service: Boolean): String =
    if (service) "https://servico.desktop-updates.example/aurora/windows/" else "https://desktop-updates.example/aurora/windows/"

@Composable
fun WindowsUpdateDialog(open: Boolean, setOpen: (Boolean) -> Unit, quit: () -> Unit) {
    val diagnostics = LocalDiagnostics.current
    val updater = remember { WindowsUpdater() }
    val scope = rememberCoroutineScope()
    var checked by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var release by remember { mutableStateOf<WindowsRelease?>(null) }
    var message by remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    // The effect restarts whenever open changes, cancelling any check still running.
    LaunchedEffect(open) {
        // The first run always checks, even while closed; later runs skip when the dialog is
        // closed or a release is already known, so reopening with no release found checks again.
        if (checked && (!open || release != null)) return@LaunchedEffect
        checking = true
        message = ""
        try {
            release = updater.check()
            message = if (release == null) "Tens a versão mais recente." else ""
            // Finding a release opens the dialog even when the check ran in the background.
            if (release != null) setOpen(true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnostics.report("update", "check_failed", error)
            // Failures while closed go only to diagnostics, with no message for the next opening.
            if (open) {
                message = "Não foi possível verificar. Podes continuar a usar a Aurora e tentar mais tarde."
            }
        } finally {
            checking = false
            checked = true
        }
    }
    // The effect is declared above this return, so the background check still runs while nothing
    // is shown.
    if (!open) return
    // Dismissing is ignored during a download, so the job is only stopped through the cancel
    // button.
    InAppDialog({ if (!downloading) setOpen(false) }, "Atualização da Aurora", 480.dp, 440.dp) {
        MaterialTheme(darkColorScheme()) {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("Atualizações", style = MaterialTheme.typography.titleLarge)
                    Text("Versão instalada: ${DesktopConfig.version}")
                    if (checking) LinearProgressIndicator(Modifier.fillMaxWidth())
                    release?.let { value ->
                        Text("Nova versão: ${value.version}")
                        Text(
                            "A Aurora descarrega a atualização, fecha para instalar e volta a abrir. Confirma a instalação se o Windows pedir.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (downloading) {
                            LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                            Text("A descarregar · ${(progress * 100).toInt()}%")
                        } else {
                            Button({
                                downloading = true
                                message = ""
                                job = scope.launch {
                                    try {
                                        // Each progress fraction is written to state through a new
                                        // coroutine in the composition scope rather than directly
                                        // inside the callback.
                                        val file = updater.download(value) { fraction ->
                                            scope.launch { progress = fraction }
                                        }
                                        // Installation runs on the IO dispatcher, and quit is
                                        // reached only if both download and install return without
                                        // throwing.
                                        withContext(Dispatchers.IO) { updater.install(file, value) }
                                        quit()
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        diagnostics.report("update", "download_validation_failed", error)
                                        message = "Não foi possível atualizar. A versão instalada foi preservada. Tenta novamente."
                                    } finally {
                                        // Runs on success, failure and cancellation, so the button
                                        // comes back whenever the job ends.
                                        downloading = false
                                    }
                                }
                            }, Modifier.focusRing()) { Text("Transferir e instalar") }
                        }
                    }
                    if (message.isNotBlank()) {
                        Text(message, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton({
                        if (downloading) {
                            // downloading is cleared here at once; the job's finally block clears
                            // it again when cancellation completes.
                            job?.cancel()
                            downloading = false
                        } else {
                            setOpen(false)
                        }
                    }, Modifier.focusRing()) {
                        Text(if (downloading) "Cancelar download" else "Fechar")
                    }
                }
            }
        }
    }
}
