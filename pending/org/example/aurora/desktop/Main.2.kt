package org.example.aurora.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.example.aurora.access.SessionRecovery
import org.example.aurora.addons.Meta
import org.example.aurora.diagnostics.HttpFailure

private val mint = Color(0xFF58D4BD)
private val panel = Color(0xFF152033)
private val muted = Color(0xFFACB9CD)

// Hosts checking, login, and the locked application shell.
@Composable
private fun DesktopAppContent(store: DesktopStore, vault: WindowsVault) {
    // Clock used to judge how recently the session was verified.
    fun sessionClock(): Long = System.currentTimeMillis()

    val member = remember { MemberClient() }
    val scope = rememberCoroutineScope()
    var installationState by remember { mutableStateOf(store.value) }
    val diagnostics = LocalDiagnostics.current
    // Diagnostics are attached to the client only for managed installations, and are stopped
    // whenever managed state changes or the composable leaves.
    DisposableEffect(member, installationState.managed) {
        if (installationState.managed) diagnostics?.use(member, scope)
        onDispose { diagnostics?.stop() }
    }
    var session by remember { mutableStateOf<Session?>(null) }
    var sessionVerifiedAt by remember { mutableStateOf<Long?>(null) }
    var profile by remember { mutableStateOf<Profile?>(null) }
    // Unmanaged installations skip the session check, so the spinner is never shown for them.
    var checkingSession by remember { mutableStateOf(installationState.managed) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var accountOpen by remember { mutableStateOf(false) }
    // Keyed on the member id, so the count goes back to 0 when a different member signs in or the
    // session is dropped.
    var problemNotices by remember(session?.member?.id) { mutableStateOf(0) }
    var desktopNotices by remember { mutableStateOf<DesktopNotices?>(null) }
    // Notices start only for an active member. Disposal on any member change stops them and closes
    // the account window, so neither outlives the session that opened it.
    DisposableEffect(session?.member?.id) {
        val current = session
        if (current?.member?.active == true) {
            desktopNotices = DesktopNotices(DesktopConfig.localUpdateManifest).also(DesktopNotices::start)
        }
        onDispose {
            desktopNotices?.stop()
            desktopNotices = null
            accountOpen = false
        }
    }
    LaunchedEffect(session?.member?.id) {
        if (session?.member?.active != true) return@LaunchedEffect
        val notified = LinkedHashSet<String>()
        // The token is captured once per member, and results are dropped if it changed while a
        // request was in flight, for example after logout and a new login.
        val requestToken = member.token
        while (isActive) {
            try {
                val rows = member.request("v1/problem-notifications", requestToken = requestToken).getValue("notifications").jsonArray
                // Returning ends polling for this member; a new member id restarts the effect.
                if (member.token != requestToken) return@LaunchedEffect
                problemNotices = rows.size
                val updates = rows.map { row ->
                    val item = row.jsonObject
                    "${item["id"]}:${item["revision"]}"
                }.toSet()
                // Keys are "id:revision", so a reply with a bumped revision counts as new.
                // Example: notified = {"7:1"}, rows give {"7:2"}, so one notice is shown.
                // `notified` starts empty for each member, so any rows on the first poll show a
                // notice.
                if ((updates - notified).isNotEmpty()) desktopNotices?.show("Tens uma nova resposta aos problemas reportados. Abre a tua conta.")
                notified += updates
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Retried on the next poll.
            }
            delay(60_000)
        }
    }
    val downloads = LocalDownloads.current
    val offline = remember { OfflineDownloads(store.directory.resolve("offline.dpapi")) }
    var offlineGrant by remember { mutableStateOf<OfflineGrant?>(null) }
    var offlineDialog by remember { mutableStateOf(false) }
    var offlinePin by remember { mutableStateOf("") }
    // Any change of installation, member or profile clears the downloads, so one profile's
    // downloads are never listed under another.
    DisposableEffect(installationState.managed, session?.member?.id, profile?.id) { onDispose { downloads?.clear() } }
    LaunchedEffect(installationState.managed) {
        if (!installationState.managed) {
            checkingSession = false
            return@LaunchedEffect
        }
        try {
            member.restore(withContext(Dispatchers.IO) { vault.read() })
            // With no stored token, the finally block still clears checkingSession and the login
            // screen is shown.
            if (member.token == null) return@LaunchedEffect
            val current = member.session()
            session = current
            sessionVerifiedAt = sessionClock()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // A stored token that fails to restore is cleared from memory and from the vault, so
            // the next start does not retry it.
            error = "Não foi possível validar a sessão. Inicia sessão novamente."
            member.restore(null)
            withContext(Dispatchers.IO) { vault.clear() }
        } finally { checkingSession = false }
    }
    LaunchedEffect(session?.member?.id, installationState.managed) {
        if (!installationState.managed || session?.member?.active != true) return@LaunchedEffect
        while (isActive) {
            try {
                // TimeoutCancellationException is a CancellationException, so this catch sees it
                // first; a timeout is swallowed like any other failure and the loop keeps going,
                // while every other cancellation ends the loop.
                member.flushReports()
            } catch (exception: CancellationException) {
                if (exception !is TimeoutCancellationException) throw exception
            } catch (_: Exception) {
                // Retried on the next round.
            }
            delay(30_000)
        }
    }
    LaunchedEffect(session?.member?.id, installationState.managed) {
        // Also runs for an inactive member, so a pending account is rechecked too. The delay comes
        // first because the session was just verified by restore or login.
        if (!installationState.managed || session == null) return@LaunchedEffect
        while (isActive) {
            delay(60_000)
            try {
                val current = member.session()
                session = current
                sessionVerifiedAt = sessionClock()
                // Compared by exact text so that only the message set by a retained failure below
                // is cleared, never other errors.
                if (error == "Ligação temporariamente indisponível. A tentar novamente.") error = null
                if (!current.member.active) withContext(Dispatchers.IO) { offline.clear() }
                if (!current.member.active || current.profiles.none { it.id == profile?.id }) profile = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A temporary failure keeps a recently verified session.
                val retained = session?.member?.active == true && member.token != null &&
                    SessionRecovery.canRetain(exception, sessionVerifiedAt, sessionClock())
                val status = (exception as? HttpFailure)?.status
                // Launched on the composition scope rather than awaited, so the report neither
                // delays this loop nor stops when this effect is cancelled.
                scope.launch { member.reportSessionCheck(retained, status, exception) }
                if (retained) {
                    error = "Ligação temporariamente indisponível. A tentar novamente."
                    continue
                }
                // Only an authorization rejection also drops the offline downloads.
                if (status in listOf(401, 403)) withContext(Dispatchers.IO) { offline.clear() }
                profile = null
                session = null
                sessionVerifiedAt = null
                error = "É necessário voltar a validar a sessão."
                // Ends the polling. Clearing the session changes the effect key, and the restarted
                // effect returns at once because session is null.
                return@LaunchedEffect
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(panel).padding(horizontal = 28.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Λ", color = mint, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            Text(DesktopConfig.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("Windows · ${DesktopConfig.version}", color = muted, fontSize = 12.sp)
            if (session != null) {
                Spacer(Modifier.width(20.dp))
                // Returning to profiles also clears offline downloads, not just the selected
                // profile.
                TextButton(onClick = { offline.clear(); profile = null }, modifier = Modifier.focusRing()) { Text("Perfis") }
                if (session!!.member.active) TextButton(onClick = { accountOpen = true }, modifier = Modifier.focusRing()) {
                    Text(if (problemNotices > 0) "Conta ($problemNotices)" else "Conta")
                }
                OutlinedButton(onClick = { confirmLogout = true }, modifier = Modifier.focusRing(), enabled = !busy) { Text("Terminar sessão") }
            }
        }
        Text(
            "Prévia Windows · Leitor em validação. Algumas funções do serviço ainda estão em preparação.",
            color = Color(0xFFC4E9DD),
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().background(Color(0xFF20332F)).padding(horizontal = 28.dp, vertical = 9.dp)
        )
        error?.let { value -> Row(Modifier.fillMaxWidth().padding(horizontal = 28.dp), verticalAlignment = Alignment.CenterVertically) { Text(value, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f)); TextButton(onClick = { error = null }, modifier = Modifier.focusRing()) { Text("OK") } } }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // An open offline grant takes precedence over every other screen, including the session
        // check and login.
        if (offlineGrant != null) {
            androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().padding(24.dp)) {
                TextButton(onClick = { offlineGrant = null }, modifier = Modifier.focusRing()) { Text("Fechar") }
                DownloadsPanel(offlineGrant!!.owner, member, false)
            }
        } else if (checkingSession) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        else if (installationState.managed && session == null) Login(
            busy,
            { email, password, stayLoggedIn ->
                busy = true
                error = null
                scope.launch {
                    try {
                        member.login(email, password)
                        // The token is written to the vault only when the user asks to stay logged
                        // in; otherwise it lives only in this client.
                        if (stayLoggedIn) withContext(Dispatchers.IO) { vault.write(member.token) }
                        session = member.session()
                        sessionVerifiedAt = sessionClock()
                        // Forces the profile picker after every login.
                        profile = null
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        error = exception.message
                    } finally { busy = false }
                }
            },
            if (member.token == null) ({ confirmRemove = true }) else null,
            if (offline.read() != null) ({ offlinePin = ""; offlineDialog = true }) else null
        )
        else if (installationState.managed && session?.member?.active != true) CenterCard("Conta pendente", "O administrador precisa de ativar o teu acesso.") {
            Button(onClick = {
                busy = true
                error = null
                scope.launch {
                    try {
                        session = member.session()
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        error = exception.message
                    } finally { busy = false }
                }
            }, enabled = !busy) { Text("Verificar novamente") }
        }
        else if (installationState.managed && profile == null) Profiles(
            session!!,
            busy,
            { selected, pin ->
                busy = true
                error = null
                scope.launch {
                    try {
                        member.openProfile(selected, pin)
                        profile = selected
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        error = exception.message
                    } finally { busy = false }
                }
            },
            if (session?.member?.role == "admin") ({ confirmRemove = true }) else null
        )
        else key(installationState.managed, session?.member?.id, profile?.id) {
            SynchronizedWorkspace(
                store,
                installationState,
                session,
                profile,
                busy,
                member,
                { addons ->
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            store.saveAddons(addons)
                            installationState = store.value
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            error = exception.message
                        } finally { busy = false }
                    }
                },
                {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            store.clearInstallation()
                            installationState = store.value
                            profile = null
                            session = null
                            // After clearing, a managed installation shows the spinner again
                            // instead of the login form.
                            checkingSession = installationState.managed
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            error = exception.message
                        } finally { busy = false }
                    }
                },
                { addon: Meta ->
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            store.install(addon)
                            installationState = store.value
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            error = exception.message
                        } finally { busy = false }
                    }
                },
                if (installationState.managed && session?.member?.role == "admin") ({ confirmRemove = true }) else null
            )
        }
    }
    if (accountOpen && session != null) AccountWindow(member, session!!, { updated ->
        session = updated
        // Mirrors the periodic check: a member who became inactive loses offline downloads and the
        // selected profile.
        if (!updated.member.active) {
            offline.clear()
            profile = null
        }
    }, { accountOpen = false })
    if (offlineDialog) AlertDialog(
        { offlineDialog = false },
        {
            Button(onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        // The PIN is cleared in the finally block whether opening succeeds or
                        // fails.
                        val grant = offline.open(offlinePin)
                        offlineGrant = grant
                        offlineDialog = false
                    } catch (_: Exception) {
                        error = "PIN incorrecto ou expirado."
                    } finally { offlinePin = ""; busy = false }
                }
            }, enabled = !busy && (offlinePin.length == 6), modifier = Modifier.fillMaxWidth()) {
                Text("Abrir downloads")
            }
        },
        { TextButton(onClick = { offlineDialog = false }) { Text("Cancelar") } },
        { Text("Downloads offline") },
        { TextField(offlinePin, { offlinePin = it.filter(Char::isDigit).take(6) }, label = { Text("PIN com seis dígitos") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth()) }
    )
    // The server removal runs first. If it throws, nothing local is cleared and only the retry
    // message is shown.
    if (confirmRemove) AlertDialog(
        { confirmRemove = false },
        { Button(onClick = { confirmRemove = false; busy = true; error = null; scope.launch { try { member.removeDevice(); member.restore(null); session = null; profile = null; withContext(Dispatchers.IO) { vault.clear() }; store.clearInstallation(); installationState = store.value; offline.clear(); error = "Equipamento removido. Inicia sessão para associar novamente este Windows à tua conta." } catch (_: Exception) { error = "Não foi possível remover este Windows. Tenta novamente." } finally { busy = false } } }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Remover") } },
        { TextButton(onClick = { confirmRemove = false }) { Text("Cancelar") } },
        { Text("Remover este Windows") },
        { Text("Este equipamento deixa de estar associado à tua conta.") }
    )
    if (confirmLogout) AlertDialog(
        { confirmLogout = false },
        { Button(onClick = { confirmLogout = false; busy = true; error = null; scope.launch { try { member.restore(null); withContext(Dispatchers.IO) { vault.clear() }; offline.clear(); session = null; profile = null; offlineGrant = null } finally { busy = false } } }, modifier = Modifier.fillMaxWidth()) { Text("Terminar sessão") } },
        { TextButton(onClick = { confirmLogout = false }) { Text("Cancelar") } },
        { Text("Terminar sessão") },
        { Text("Podes iniciar sessão novamente quando quiseres.") }
    )
}
