package org.example.aurora.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.nio.file.Path
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta

internal val mint = Color(0xFF58D4BD)
internal val muted = Color(0xFFACB9CD)

@Composable
private fun Workspace(
    root: Path, installation: Installation, session: Session?, profile: Profile?,
    busy: Boolean, member: MemberClient, update: (List<Addon>) -> Unit,
    installPack: () -> Unit, favorite: (Meta) -> Unit, removePack: () -> Unit,
) {
    // The label string doubles as the route, so renaming a nav label means renaming the matching
    // branch in the page switch below; unmatched labels fall through to Browse.
    var page by remember { mutableStateOf("Explorar") }
    // Set by Continue Watching or Notices before switching to Explorar; Browse receives it and
    // clears it through its callback.
    var resumeTitle by remember { mutableStateOf<WatchEntry?>(null) }
    var attribution by remember { mutableStateOf(false) }
    val role = session?.member?.role
    // Local installations let anyone manage add-ons; managed ones require the admin role.
    val canManage = !installation.managed || role == "admin"
    Column(Modifier.fillMaxSize()) {
        LocalReferenceEntry(installation, member)
        // The weight makes the nav row take all height left under the reference entry.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier.width(88.dp).fillMaxHeight().background(Color(0xFF101A2A)).padding(horizontal = 6.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Λ", color = mint, fontSize = 28.sp, modifier = Modifier.padding(vertical = 8.dp))
                (listOf("Explorar", "Continuar a ver", "Biblioteca", "IPTV", "Downloads") +
                    (if (installation.managed) listOf("Avisos") else emptyList()) +
                    (if (canManage) listOf("Add-ons") else emptyList()) +
                    (if (role == "admin") listOf("Administração") else emptyList())).forEach { item ->
                    val icon = when (item) { "Explorar" -> "search"; "Biblioteca" -> "library"; "Downloads" -> "download"; "IPTV" -> "play"; "Add-ons" -> "addons"; "Continuar a ver" -> "clock"; else -> "admin" }
                    // Clearing resumeTitle keeps a pending resume from reopening when the user
                    // navigates by hand.
                    Surface(onClick = { page = item; resumeTitle = null }, modifier = Modifier.focusRing().fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp), color = if (page == item) mint.copy(alpha = .16f) else Color.Transparent, contentColor = if (page == item) mint else muted) {
                        Column(Modifier.padding(vertical = 9.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(icon, null, Modifier.size(22.dp))
                            Text(item, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // Pushes the about button to the bottom of the rail.
                Spacer(Modifier.weight(1f))
                IconButton({ attribution = true }, Modifier.focusRing()) { Icon("download", "Sobre", tint = mint) }
            }
            Box(Modifier.weight(1f).fillMaxHeight().padding(24.dp)) {
                // In managed mode every per-user page keys data as "memberId/profileId" and
                // asserts session and profile are non-null, so it throws if either is missing;
                // local mode always uses "base". The library view shows that key's favorites
                // reversed, last stored first. The admin branch rechecks the role, so a non-admin
                // sees an empty pane.
                when (page) {
                    "Downloads" -> DownloadsPanel(if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base", member, installation.managed)
                    "IPTV" -> IptvPanel(root, if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base")
                    "Administração" -> if (role == "admin") AdminPanel(member)
                    "Add-ons" -> Addons(installation, update, installPack, removePack, busy)
                    "Continuar a ver" -> ContinueWatching(
                        if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base",
                        installation,
                        member
                    ) { resumeTitle = it; page = "Explorar" }
                    "Avisos" -> AvailabilityPanel { resumeTitle = it.toWatchEntry(if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base"); page = "Explorar" }
                    else -> Browse(installation, if (page == "Biblioteca") (installation.favorites[if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base"] ?: emptyList()).asReversed() else null, favorite, member, resumeTitle) { resumeTitle = null }
                }
            }
        }
    }
    // Drawn after the layout, so the dialog overlays the whole workspace until dismissed.
    if (attribution) InAppDialog({ attribution = false }, "Sobre a Aurora", maxWidth = 280.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Aurora é um cliente multiplataforma em Kotlin/Compose. Não hospeda conteúdo e não inclui servidores, páginas, torrents, captchas ou resolução de proteções.", color = muted)
            Text("Servidores oficiais podem sincronizar perfis, configuração de add-ons, cookies e histórico entre dispositivos. Em modo local, esses dados ficam somente neste aparelho.", color = muted)
            Text("Login local não exige servidor. Licença, planos, privilégios e downloads comerciais ficam nos servidores oficiais quando conectados.", color = muted)
            Text("Atribuição: utiliza dados públicos da The Movie Database; não é endossado por TMDB. Imagens/metadados pertencem aos respectivos detentores de direitos.", color = muted)
            Text("Torna Tudo Disponível Gratuito!", color = mint, fontWeight = FontWeight.Black)
        }
    }
}
