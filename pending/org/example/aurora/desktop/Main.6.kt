package org.example.aurora.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta

internal val mint = Color(0xFF58D4BD)
internal val muted = Color(0xFFACB9CD)

@Composable
private fun SynchronizedWorkspace(
    store: DesktopStore,
    installation: Installation,
    session: Session?,
    profile: Profile?,
    busy: Boolean,
    member: MemberClient,
    update: (List<Addon>) -> Unit,
    installPack: () -> Unit,
    favorite: (Meta) -> Unit,
    removePack: () -> Unit,
) {
    // Managed installations require both session and profile, and the `!!` throws if either is
    // null. Example: member "m1" with profile "p2" gives owner "m1/p2"; unmanaged installations
    // share "base".
    val owner = if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base"
    val history = localHistory.current
    var sync by remember(owner) { mutableStateOf<DesktopLibrarySync?>(null) }
    var failed by remember(owner) { mutableStateOf(false) }
    var retry by remember(owner) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val txToken = remember(owner) { member.token }
    val txProfile = remember(owner) { profile?.id }
    // Long-running effects read the latest addons through this without restarting. Token and
    // profile above stay fixed until owner changes.
    val txAddons = rememberUpdatedState(installation.addons)

    var availability by remember(owner) { mutableStateOf<DesktopAvailability?>(null) }
    var availabilityFailed by remember(owner) { mutableStateOf(false) }
    LaunchedEffect(owner) {
        if (!installation.managed) return@LaunchedEffect
        try {
            val monitor = withContext(Dispatchers.IO) {
                monitorAvailability(store, owner, member, txToken, txProfile, txAddons)
            }
            availability = monitor
            // Refresh availability once a minute while the effect is active.
            while (isActive) {
                withContext(Dispatchers.IO) { refreshAvailability(monitor) }
                delay(60_000)
            }
        } catch (cause: CancellationException) {
            // Rethrown so a change of owner or leaving composition cancels the loop instead of
            // showing the failure notice.
            throw cause
        } catch (_: Exception) {
            // Any other error ends the refresh loop for this owner. Only a new owner starts
            // monitoring again.
            availabilityFailed = true
        }
    }

    // Keyed on retry as well, so bumping retry from the button reruns the load for the same owner.
    LaunchedEffect(owner, retry) {
        if (!installation.managed) return@LaunchedEffect
        // Cleared on each attempt so a retry shows the loading text again.
        failed = false
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadLibrary(store, owner, txAddons, member, txToken, txProfile, installation, history, scope)
            }
            // Attached before sync is set, so the workspace never renders a library the history
            // has not been given.
            history.attach(loaded)
            sync = loaded
            // Suspends until syncLibrary and its children finish. Their errors land in the catch
            // below.
            coroutineScope { syncLibrary(loaded, history, owner) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            failed = true
        }
    }
    if (installation.managed && sync == null) {
        Column {
            Text(if (failed) "Não foi possível abrir a biblioteca. Os dados foram preservados." else "A abrir o perfil…")
            if (failed) Button(onClick = { retry++ }, modifier = Modifier.focusRing()) { Text("Tentar novamente") }
        }
        return
    }
    val library = sync?.state?.collectAsState()?.value
    val status = sync?.status?.collectAsState()?.value
    var saveError by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        status?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = muted,
                fontSize = 12.sp,
            )
        }
        if (availabilityFailed) Text("Avisos indisponíveis neste momento. Os avisos guardados foram preservados.")
        val avisos = availability?.rows?.collectAsState()?.value
        // Counts only rows with availableAt above zero. Before availability loads this is 0 and no
        // notice shows.
        val ready = avisos?.count { it.availableAt > 0L } ?: 0
        if (ready > 0) Text(
            "$ready aviso(s) com fontes disponíveis · abre Avisos",
            modifier = Modifier.padding(horizontal = 24.dp),
            color = mint,
        )
        if (saveError) Text(
            "Não foi possível guardar a alteração. Tenta novamente.",
            color = MaterialTheme.colorScheme.error,
        )
        CompositionLocalProvider(localAvailability provides availability) {
            synchronizedWorkspaceContent(
                scope = this,
                store = store,
                state = library,
                installation = installation,
                owner = owner,
                session = session,
                profile = profile,
                busy = busy,
                member = member,
                update = update,
                installPack = installPack,
                sync = { sync },
                favorite = favorite,
                coroutineScope = scope,
                removePack = removePack,
                saveError = { saveError },
                setSaveError = { saveError = it },
            )
        }
    }
}
