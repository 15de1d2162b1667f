package org.example.aurora.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient

@Composable
private fun workspaceTabContent(icon: String, tab: String) {
    Column(
        Modifier.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        AuroraIcon(icon, tab)
        // Long tab names get a shorter label under the icon.
        Text(
            when (tab) {
                "Continuar a ver" -> "Continuar"
                "Administração" -> "Admin"
                else -> tab
            },
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}

/**
 * When installation.managed is true, session and profile must both be non-null, or the !! throws.
 * The resume key is "memberId/profileId" for managed installs and "base" otherwise. Both progress
 * values start at 0.
 */
private fun onDesktopEntryExplore(installation: Installation, session: Session?, profile: Profile?, resumeTitleDelegate: MutableState<WatchEntry?>, pageDelegate: MutableState<String>): (DesktopAvailabilityEntry) -> Unit = { it ->
    resumeTitleDelegate.value = WatchEntry(if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base", it.meta, it.video, 0, 0)
    pageDelegate.value = "Explorar"
}
private fun onWatchEntryExplore(resumeTitleDelegate: MutableState<WatchEntry?>, pageDelegate: MutableState<String>): (WatchEntry) -> Unit = { it ->
    resumeTitleDelegate.value = it
    pageDelegate.value = "Explorar"
}

@Composable
private fun workspaceVersionInfo(installation: Installation) {
    Column(
        Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The product label and the version line depend only on installation.managed and
        // DesktopConfig.
        Text(if (installation.managed) "Aurora Serviço · Super Pack" else "Aurora Base")
        Text("Versão ${DesktopConfig.version}")
        Text("Dados de catálogo: TMDB. Este produto utiliza a API TMDB, mas não é aprovado nem certificado pela TMDB.")
    }
}

/**
 * Input is cut to 8192 characters without warning. For example, a 9000-character paste keeps only
 * its first 8192.
 */
private fun onAddonsUrlChanged(urlDelegate: MutableState<String>): (String) -> Unit = { text -> urlDelegate.value = text.take(8192) }
/**
 * The loading flag is raised and the old message cleared before the coroutine starts. The finally
 * block lowers the flag even when an exception is not caught here.
 */
private fun onAddonsInstallClick(scope: CoroutineScope, loadingDelegate: MutableState<Boolean>, messageDelegate: MutableState<String?>, installPack: () -> Unit, client: AddonClient, urlDelegate: MutableState<String>, previewDelegate: MutableState<Addon?>): () -> Unit = {
    loadingDelegate.value = true
    messageDelegate.value = null
    scope.launch {
        try {
            // In this branch the URL is never sent to the client. The preview is cleared and the
            // message is set before installPack runs.
            if (categorized) {
                previewDelegate.value = null
                messageDelegate.value = "Super Pack instalado. Aguarde nova verificação de acesso do Aurora Serviço."
                installPack()
            } else {
                val addon = client.install(urlDelegate.value)
                previewDelegate.value = addon
                messageDelegate.value = "Addon compatível: ${addon.manifest.name}"
            }
        } catch (error: AddonException.Invalid) {
            messageDelegate.value = "Addon inválido ou não compatível."
        } catch (error: AddonException.Unreachable) {
            // HTTP 429 gets its own retry-later text. Every other status shares the generic
            // unreachable text.
            messageDelegate.value = if (error.status == 429) "O addon limitou as consultas. Tente novamente em instantes." else "O addon não está acessível. Tente novamente."
        } catch (error: AddonException.Http) {
            // Falls back to a fixed text when the exception carries no message.
            messageDelegate.value = error.message ?: "Não foi possível instalar o addon."
        } catch (error: AddonException.RiskyBlocked) {
            messageDelegate.value = "Streams instáveis foram bloqueados por segurança."
        } catch (error: AddonException.Internal) {
            messageDelegate.value = "Ocorreu um erro local ao instalar o addon."
        } finally {
            loadingDelegate.value = false
        }
    }
}

private fun addonsLazyItems(installation: Installation, busy: Boolean, save: (Installation) -> Unit, lazyColumn: LazyListScope) {
    val addons = installation.addons
    // The list is keyed by manifest.id, so ids must be unique, because LazyColumn rejects
    // duplicate keys. The remembered deleting flag follows the key, not the position.
    lazyColumn.items(addons, key = { addon -> addon.manifest.id }) { addon ->
        var deleting by remember { mutableStateOf(false) }
        Surface(color = Color.White, shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, Color(0xFFE2E8F0)), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(addon.manifest.name, fontWeight = FontWeight.Bold)
                        Text(addon.manifest.id, color = Color(0xFF64748B), fontSize = 12.sp)
                    }
                    // Any risk other than Safe uses the amber style and the "Instável evitado"
                    // label.
                    Surface(shape = RoundedCornerShape(999.dp), color = if (addon.risk == org.example.aurora.addons.AddonRisk.Safe) Color(0xFFECFDF5) else Color(0xFFFFFBEB)) {
                        Text(if (addon.risk == org.example.aurora.addons.AddonRisk.Safe) "Seguro" else "Instável evitado", color = if (addon.risk == org.example.aurora.addons.AddonRisk.Safe) Color(0xFF047857) else Color(0xFF92400E), fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp))
                    }
                    Button(
                        colors = ButtonDefaults.buttonColors(contentColor = Color(0xFFB91C1C)),
                        enabled = !busy && !deleting,
                        onClick = {
                            deleting = true
                            save(installation.copy(addons = addons.filterNot { x -> x.manifest.id == addon.manifest.id }))
                        }
                    ) { Text(if (deleting) "Removendo" else "Remover") }
                }
                // A null or blank description shows no line at all.
                if (!addon.manifest.description.isNullOrBlank()) Text(addon.manifest.description, color = Color(0xFF64748B), fontSize = 13.sp)
                Text(addon.manifest.types.joinToString(", "), color = Color(0xFF64748B), fontSize = 12.sp)
                if (addon.secretStremThru) Text("A chave do StremThru foi ocultada.", color = Color(0xFF64748B), fontSize = 12.sp)
            }
        }
    }
}
