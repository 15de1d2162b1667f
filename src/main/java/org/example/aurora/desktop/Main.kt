/*
 * Starts the desktop client and builds its Compose interface. main picks a data folder, opens a
 * DesktopStore there and hands the result to one undecorated window, which provides diagnostics,
 * overlays, clipboard, downloads, history and the playback host to every screen through
 * composition locals. DesktopAppContent keeps the session state in remembered MutableState holders
 * and passes them to plain action functions. Each of those actions goes through
 * desktopAppContentAction, so only one runs at a time and its failure becomes the shared error
 * text. For managed installations, keyed LaunchedEffects restore the saved session and then poll
 * session validity, problem notices and report flushing, restarting whenever the member changes.
 * Once a member and profile are chosen, SynchronizedWorkspace loads the synced library for the
 * owner key, and Workspace switches pages, with Browse paging the catalogs of the enabled add-ons.
 */
package org.example.aurora.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.application
import java.nio.file.Path
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import org.example.aurora.addons.Catalog
import org.example.aurora.addons.cinemaCountry
import org.example.aurora.player.StreamingTorrentEngine
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import kotlin.Result
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.example.aurora.access.SessionRecovery
import org.example.aurora.addons.Meta
import org.example.aurora.diagnostics.HttpFailure
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.clickable
import java.awt.Desktop
import java.net.URI
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.coroutineScope
import org.example.aurora.addons.Addon
import androidx.compose.foundation.Image
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import org.example.aurora.addons.AddonClient
import androidx.compose.foundation.lazy.LazyColumn
import org.example.aurora.addons.UrlPolicy
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.example.aurora.addons.initialSeason
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.DropdownMenuItem
import org.example.aurora.addons.Video
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale

/**
 * Accent colour, internal so other files can reuse it; here it marks the brand, the selected tab,
 * the scrollbar and the retry links.
 */
internal val mint = Color(0xFF58D4BD)
/**
 * Window background, also used as the theme's onPrimary, so text drawn on mint buttons takes the
 * background colour.
 */
private val background = Color(0xFF0B1220)
/**
 * Card and header colour, also the placeholder behind Poster while a cover is missing.
 */
internal val panel = Color(0xFF152033)
/**
 * Secondary text colour for hints, counts and descriptions.
 */
internal val muted = Color(0xFFACB9CD)

/**
 * Blocks until the Compose application exits; args is never read.
 */
fun main(args: Array<String>) {
    // Camadas do Compose renderizadas como janelas próprias.
    System.setProperty("compose.layers.type", "WINDOW")
    // Falls back to the user's home when LOCALAPPDATA is unset, and service and base builds get
    // separate subfolders, so their stores never share files.
    val root = Path.of(
        System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
        "Aurora",
        if (DesktopConfig.service) "ServicePreview" else "BasePreview",
    )
    // The store is opened before any UI and kept as a Result, so a read failure still opens the
    // window and StartupContent shows a message instead of the app crashing.
    val startup = runCatching { DesktopStore(root) }
    // startup and root are computed once above, so recomposition of the application block reuses
    // the same store.
    application {
        applicationContent(startup, root)
    }
}

/**
 * Creates the download manager and watch history once, each guarded by runCatching. If either
 * fails, only a message is composed and none of the screens below run, so no screen ever works
 * without them.
 */
@Composable
internal fun DesktopApp(store: DesktopStore, vault: WindowsVault) {
    val scope = rememberCoroutineScope()
    // Remembered for the life of this composable and handed this composable's coroutine scope,
    // which Compose cancels when DesktopApp leaves composition.
    val downloads = remember {
        runCatching { DesktopDownloads(store.directory.resolve("downloads"), scope) }
    }
    val history = remember {
        runCatching { WatchHistory(store.directory.resolve("history.dpapi")) }
    }
    // Downloads are checked before history, so when both fail only the downloads message appears.
    val availableDownloads = downloads.getOrNull()
    if (availableDownloads == null) {
        Text("Não foi possível ler os downloads. Os dados foram preservados.")
        return
    }
    if (history.isFailure) {
        Text("Não foi possível ler o histórico. Os dados foram preservados.")
        return
    }
    // One PlaybackHost serves as the LocalPlaybackHost for descendants and as the overlay that
    // DesktopAppLayout draws over the app.
    val playback = remember { PlaybackHost() }
    CompositionLocalProvider(
        LocalDownloads provides availableDownloads,
        LocalHistory provides history.getOrThrow(),
        LocalPlaybackHost provides playback,
    ) {
        DesktopAppLayout(store, vault, playback)
    }
}

@Composable
private fun Brand() {
    Text("aurora.", style = MaterialTheme.typography.headlineMedium, color = mint)
}




/**
 * True only for movie catalogs that declare a cinema extra whose options are null or contain
 * cinemaCountry(). For example, a movie catalog whose cinema extra lists two countries qualifies
 * only when cinemaCountry() returns one of them, while a null options list accepts any country.
 */
internal fun Catalog.supportsCinemaFilter(): Boolean = type == "movie" &&
    extra.any { it.name == "cinema" && (it.options == null || cinemaCountry() in it.options) }

/**
 * Runs once for the application: it prepares native video and the playback runtime, then opens the
 * single main window and wraps its content in the dark theme and in the diagnostics, overlay and
 * clipboard locals.
 */
@Composable
private fun ApplicationScope.applicationContent(
    startup: Result<DesktopStore>,
    root: Path,
) {
    // Keyed on Unit, so this runs only on first composition; onDispose is empty, so nothing
    // started here is stopped by this effect.
    DisposableEffect(Unit) {
        NativeVideo.prepare()
        // Start the playback runtime; a failure here must not prevent the window from opening.
        runCatching {
            // The two runtimes are exclusive: a local reference configuration starts its own
            // runtime, and otherwise the native torrent library is configured before the streaming
            // engine is started.
            if (LocalReferenceConfig.configured() != null) LocalReferenceRuntime.start()
            else {
                NativeTorrent.configure()
                StreamingTorrentEngine.startPreparedRuntime()
            }
        }
        onDispose {}
    }
    // The window state is remembered, so user resizing survives recomposition; the player reaches
    // it later through LocalPlayerWindow.
    val windowState = rememberWindowState(width = 1200.dp, height = 700.dp)
    // Closing the window exits the whole application; the window is undecorated, so the title bar
    // and its buttons come from DesktopChrome.
    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = DesktopConfig.title + " · Windows — prévia",
        undecorated = true,
    ) {
        // Created at window level so the chrome, which only opens it, and the update dialog, which
        // opens and closes it, share one state.
        val updatesOpen = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // Runs once after the window is first composed, bringing it above other windows at
            // launch.
            window.toFront()
        }
        MaterialTheme(
            colorScheme = darkColorScheme(primary = mint, onPrimary = background, background = background, surface = panel),
        ) {
            val overlayHost = remember { OverlayHost() }
            val systemClipboard = LocalClipboard.current
            // The wrapper is rebuilt only when the platform clipboard instance changes, and it is
            // provided in place of LocalClipboard, so every descendant copies and pastes through
            // it.
            val clipboard = remember(systemClipboard) { ResilientClipboard(systemClipboard) }
            CompositionLocalProvider(
                LocalDiagnostics provides remember { DesktopDiagnosticsHost() },
                LocalOverlayHost provides overlayHost,
                LocalClipboard provides clipboard,
            ) {
                // this@applicationContent passes the ApplicationScope down, so inner composables
                // can call exitApplication without owning the application.
                WindowContent(windowState, this@applicationContent, overlayHost, updatesOpen, startup, root)
            }
        }
    }
}

// Builds the main window's content: a full-size box holding the surface, the updates dialog and the overlay layer.


@Composable
private fun FrameWindowScope.WindowContent(
    windowState: WindowState,
    application: ApplicationScope,
    overlays: OverlayHost,
    updatesOpen: MutableState<Boolean>,
    startup: Result<DesktopStore>,
    root: Path,
) {
    // Box children draw in order, so the overlay layer, added last, sits above the main surface.
    Box(Modifier.fillMaxSize()) {
        Surface(Modifier.fillMaxSize(), color = background) {
            MainWindowContent(this@WindowContent, windowState, application, updatesOpen, startup, root)
        }
        // Reading the value here makes this scope recompose when the chrome opens the dialog or
        // the dialog closes itself.
        val updatesDialogOpen = updatesOpen.value
        // The setter is remembered once; the holder it writes is stable, so the lambda never needs
        // rebuilding.
        val updatesDialogOpenChange = remember {
            { value: Boolean -> updatesOpen.value = value }
        }
        // The exit reference is recreated only if a different ApplicationScope arrives, keeping
        // the dialog's quit parameter stable.
        val updatesExit = remember(application) {
            application::exitApplication
        }
        WindowsUpdateDialog(
            open = updatesDialogOpen,
            setOpen = updatesDialogOpenChange,
            quit = updatesExit,
        )
        OverlayLayer(overlays)
    }
}

/**
 * Stacks the custom chrome above the startup content, which gets all remaining height.
 */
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
        val exitApplication = remember(application) { application::exitApplication }
        // The chrome can only open the update dialog; closing is left to the dialog's own setOpen.
        val openUpdates = remember { { updatesOpen.value = true } }
        window.DesktopChrome(windowState, exitApplication, openUpdates)
        // weight(1f) makes the content area take whatever height the chrome leaves.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The AWT window and its WindowState travel as one pair, so player code below can
            // reach the frame without parameters through every layer.
            CompositionLocalProvider(LocalPlayerWindow provides (window.window to windowState)) {
                StartupContent(startup, root)
            }
        }
    }
}

@Composable
private fun StartupContent(startup: Result<DesktopStore>, root: Path) {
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

// Hosts the app content with the playback view, when there is one, drawn over it.
@Composable
private fun DesktopAppLayout(
    store: DesktopStore,
    vault: WindowsVault,
    playback: PlaybackHost,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        DesktopAppContent(store = store, vault = vault)
        playback.content?.invoke()
    }
}

// Monotonic clock in milliseconds, used to date session verification.
internal fun sessionClock(): Long = System.nanoTime() / 1_000_000L

/**
 * Installs the report callback and the artwork failure hook, then returns a DiagnosticsDisposable
 * for the host, which Compose runs when member changes or the caller leaves composition.
 */
private fun DisposableEffectScope.diagnosticsEffect(
    diagnostics: DesktopDiagnosticsHost,
    scope: CoroutineScope,
    installation: MutableState<Installation>,
    member: MemberClient,
): DisposableEffectResult {
    // Failures are only sent to the member service for managed installations.
    diagnostics.report = { stage, failureClass, error ->
        if (installation.value.managed) {
            // Each report gets its own coroutine in the caller's scope, so reporting never blocks
            // the failing code, and pending reports are cancelled with that scope.
            scope.launch { member.diagnostic(stage, failureClass, error) }
        }
    }
    // Cover load failures from the shared posters loader go through the same report path with
    // stage "artwork", so they also reach the service only for managed installs.
    posters.failure = { diagnostics.report("artwork", "image_load_failed", it) }
    return DiagnosticsDisposable(diagnostics)
}

/**
 * Plain function rather than a composable, so it reads the session and writes the tray through the
 * MutableState holders instead of delegates.
 */
private fun DisposableEffectScope.noticesEffect(
    session: MutableState<Session?>,
    account: MutableState<Boolean>,
    notices: MutableState<DesktopNotices?>,
): DisposableEffectResult {
    // The tray only exists while the signed-in member is active.
    val access = session.value?.member?.active == true
    // The tray's action sets the account flag, which opens AccountWindow in DesktopAppContent.
    val tray = if (access) DesktopNotices { account.value = true } else null
    // Publishing the tray lets the notice poller call show on it; when it is null, the poller's
    // safe call shows nothing.
    notices.value = tray
    // Closes the tray this effect created, even if notices.value has changed since.
    return TrayDisposable(tray)
}

/**
 * Does nothing on entry; all of its work is in the returned DownloadsDisposable, which the keyed
 * effect runs on every key change.
 */
private fun DisposableEffectScope.downloadsEffect(downloads: DesktopDownloads): DisposableEffectResult =
    DownloadsDisposable(downloads)


// Hosts checking, login, and the locked application shell.
@Composable
private fun DesktopAppContent(store: DesktopStore, vault: WindowsVault) {
    // One client is shared by every effect, action and screen below, and its token is what the
    // pollers compare to detect a sign-out or account switch.
    val member = remember { MemberClient() }
    val scope = rememberCoroutineScope()
    // Each state pair (xState and the delegated x) is two views of one holder: composables read
    // the delegate, while the plain action functions get the holder and write through it.
    val installationState = remember { mutableStateOf(store.value) }
    var installation by installationState
    val diagnostics = LocalDiagnostics.current
    // Failures reach the member service only for managed installations, read at report time.
    DisposableEffect(member) { diagnosticsEffect(diagnostics, scope, installationState, member) }
    val sessionState = remember { mutableStateOf<Session?>(null) }
    var session by sessionState
    val sessionVerifiedAtState = remember { mutableStateOf<Long?>(null) }
    var sessionVerifiedAt by sessionVerifiedAtState
    val profileState = remember { mutableStateOf<Profile?>(null) }
    var profile by profileState
    // Starts true only for managed installs, so the spinner shows until the restore effect
    // finishes; base installs clear it at once in that effect.
    val checkingSessionState = remember { mutableStateOf(installation.managed) }
    var checkingSession by checkingSessionState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmRemoveState = remember { mutableStateOf(false) }
    var confirmRemove by confirmRemoveState
    val confirmLogoutState = remember { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    val accountOpenState = remember { mutableStateOf(false) }
    var accountOpen by accountOpenState
    // Keyed on member id, so the unread count resets to zero when another member signs in.
    val problemNoticesState = remember(session?.member?.id) { mutableStateOf(0) }
    var problemNotices by problemNoticesState
    val desktopNoticesState = remember { mutableStateOf<DesktopNotices?>(null) }
    val desktopNotices by desktopNoticesState
    // Notices start only for an active member and close on any member change.
    DisposableEffect(session?.member?.id) { noticesEffect(sessionState, accountOpenState, desktopNoticesState) }
    // Polls once a minute, only for an active member, and restarts with an empty notified set on
    // each member change. The token captured at start is sent with every request, and a reply that
    // arrives after the client's token changed ends the loop, so one member's count is never shown
    // to another.
    LaunchedEffect(session?.member?.id) {
        if (session?.member?.active != true) return@LaunchedEffect
        val notified = LinkedHashSet<String>()
        val requestToken = member.token
        while (isActive) {
            try {
                val rows = member.request("v1/problem-notifications", credential = requestToken).getValue("notifications").jsonArray
                if (member.token != requestToken) return@LaunchedEffect
                problemNotices = rows.size
                // Each row is reduced to id and revision, so a new revision of a known
                // notification also counts as new; for example, a row with id 7 and revision 2
                // yields 7:2, which differs from an earlier 7:1.
                val updates = rows.map { row ->
                    val item = row.jsonObject
                    "${item["id"]}:${item["revision"]}"
                }.toSet()
                // notified starts empty, so the first poll already shows the notice whenever any
                // rows exist; one notice is shown per poll, however many rows are new.
                if ((updates - notified).isNotEmpty()) desktopNotices?.show("Tens uma nova resposta aos problemas reportados. Abre a tua conta.")
                // The set only grows, so a row that disappears and comes back with the same
                // revision is not announced again.
                notified += updates
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Retried on the next poll.
            }
            // The delay follows the try, so a failed request also waits a full minute before the
            // next attempt.
            delay(60_000)
        }
    }
    val downloads = LocalDownloads.current
    // Remembered once per DesktopAppContent and stored under the store directory; it is cleared on
    // logout paths, on profile changes and when a member becomes inactive.
    val offline = remember { OfflineDownloads(store.directory.resolve("offline.dpapi")) }
    // A non-null grant replaces the whole content area with a downloads panel for the grant's
    // owner, taking precedence over the login and workspace screens.
    val offlineGrantState = remember { mutableStateOf<OfflineGrant?>(null) }
    var offlineGrant by offlineGrantState
    val offlineDialogState = remember { mutableStateOf(false) }
    var offlineDialog by offlineDialogState
    val offlinePinState = remember { mutableStateOf("") }
    var offlinePin by offlinePinState
    // Any change of installation, member or profile cancels the downloads, so one profile's
    // transfers never run under another.
    DisposableEffect(installation.managed, session?.member?.id, profile?.id) { downloadsEffect(downloads) }
    // Runs once per managed flag: it reads the vault on the IO dispatcher and restores the token,
    // and with no saved token it stops, leaving the login form. Any failure other than
    // cancellation clears both the in-memory token and the vault file, so the next start asks for
    // login again, and finally clears the spinner in every case, cancellation included.
    LaunchedEffect(installation.managed) {
        if (!installation.managed) {
            checkingSession = false
            return@LaunchedEffect
        }
        try {
            member.restore(withContext(Dispatchers.IO) { vault.read() })
            if (member.token == null) return@LaunchedEffect
            val current = member.session()
            session = current
            // The verification time feeds SessionRecovery.canRetain in the refresh loop, which
            // decides how long a recently confirmed session survives network failures.
            sessionVerifiedAt = sessionClock()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            error = "Não foi possível validar a sessão. Inicia sessão novamente."
            member.restore(null)
            withContext(Dispatchers.IO) { vault.write(null) }
        } finally { checkingSession = false }
    }
    // Flushes queued reports every 30 seconds while an active member of a managed install is
    // signed in, restarting on each member change.
    LaunchedEffect(session?.member?.id, installation.managed) {
        if (!installation.managed || session?.member?.active != true) return@LaunchedEffect
        while (isActive) {
            try {
                member.flushReports()
            } catch (exception: CancellationException) {
                // TimeoutCancellationException is a CancellationException subclass, so a timeout
                // inside flushReports is treated as a failed round and the loop continues, while
                // any other cancellation still ends it.
                if (exception !is TimeoutCancellationException) throw exception
            } catch (_: Exception) {
                // Retried on the next round.
            }
            delay(30_000)
        }
    }
    // Re-checks the session once a minute; the delay comes first, because the session was just
    // verified by sign-in or restore.
    LaunchedEffect(session?.member?.id, installation.managed) {
        if (!installation.managed || session == null) return@LaunchedEffect
        while (isActive) {
            delay(60_000)
            try {
                val current = member.session()
                session = current
                sessionVerifiedAt = sessionClock()
                // Clears only the connection message set by the retain branch below, leaving other
                // errors for the user to dismiss.
                if (error == "Ligação temporariamente indisponível. A tentar novamente.") error = null
                // An inactive member loses the offline downloads and the selected profile, and a
                // profile missing from the refreshed list is also dropped, which sends the user
                // back to the picker.
                if (!current.member.active) withContext(Dispatchers.IO) { offline.clear() }
                if (!current.member.active || current.profiles.none { it.id == profile?.id }) profile = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A temporary failure keeps a recently verified session.
                val retained = session?.member?.active == true && member.token != null &&
                    SessionRecovery.canRetain(exception, sessionVerifiedAt, sessionClock())
                val status = (exception as? HttpFailure)?.status
                // Reporting runs in its own coroutine so it does not delay the loop or the state
                // changes below.
                scope.launch { reportSessionRefresh(member, retained, status, exception) }
                if (retained) {
                    error = "Ligação temporariamente indisponível. A tentar novamente."
                    // continue returns to the delay at the top of the loop, keeping session and
                    // profile as they are until the next check.
                    continue
                }
                // Only an authorization rejection also drops the offline downloads.
                if (status in listOf(401, 403)) withContext(Dispatchers.IO) { offline.clear() }
                // Dropping the session shows the login form and changes the member key, and return
                // ends this loop immediately rather than waiting for that restart.
                profile = null
                session = null
                sessionVerifiedAt = null
                error = "É necessário voltar a validar a sessão."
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
                UsernameText(sessionState)
                // Going back to profiles clears offline data along with the profile, so the picker
                // is shown with no offline grant data left behind.
                TextButton(onClick = { offline.clear(); profile = null }, modifier = Modifier.focusRing()) { Text("Perfis") }
                // The account button appears only for active members, since pending members have
                // no account window; it shows the unread count from the notice poller.
                if (session!!.member.active) TextButton(onClick = { accountOpen = true }, modifier = Modifier.focusRing()) {
                    AccountLabel(problemNoticesState)
                }
                // Opens a confirmation instead of logging out, and is disabled while another
                // action is running.
                OutlinedButton(onClick = { confirmLogout = true }, modifier = Modifier.focusRing(), enabled = !busy) { Text("Terminar sessão") }
            }
        }
        Text(
            "Prévia Windows · Leitor em validação. Algumas funções do serviço ainda estão em preparação.",
            color = Color(0xFFC4E9DD),
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().background(Color(0xFF20332F)).padding(horizontal = 28.dp, vertical = 9.dp)
        )
        // The OK button only hides the message; it does not retry the failed action.
        error?.let { value -> Row(Modifier.fillMaxWidth().padding(horizontal = 28.dp), verticalAlignment = Alignment.CenterVertically) { Text(value, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f)); TextButton(onClick = { error = null }, modifier = Modifier.focusRing()) { Text("OK") } } }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The content branches are checked in order: an offline grant, then the restore spinner,
        // then login when there is no session, then the pending notice for an inactive member,
        // then the profile picker, then the workspace. Base installs skip every managed branch and
        // reach the workspace once the spinner clears. Login offers removal only when the client
        // has no token, and offline access only when stored offline data can be read.
        if (offlineGrant != null) {
            Column(Modifier.fillMaxSize().padding(24.dp)) {
                TextButton(onClick = { offlineGrant = null }, modifier = Modifier.focusRing()) { Text("Fechar") }
                // The grant's owner selects whose downloads are listed, and false is passed as the
                // managed flag for this offline view.
                DownloadsPanel(offlineGrant!!.owner, member, false)
            }
        } else if (checkingSession) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        else if (installation.managed && session == null) Login(
            busy,
            { username, password, register ->
                loginAction(member, offline, installationState, sessionState, sessionVerifiedAtState, vault, profileState, scope, busyState, errorState, username, password, register)
            },
            if (member.token == null) ({ confirmRemove = true }) else null,
            if (offline.read() != null) ({ offlinePin = ""; offlineDialog = true }) else null
        )
        else if (installation.managed && session?.member?.active != true) CenterCard("Conta pendente", "O administrador precisa de ativar o teu acesso.") {
            // Retries the session fetch; once the member is active, the next branch down replaces
            // this card.
            ActionButton(scope, member, busyState, sessionState, errorState, installationState)
        }
        else if (installation.managed && profile == null) Profiles(
            session!!,
            busy,
            { selected, pin -> unlockAction(member, offline, sessionState, profileState, scope, busyState, errorState, installationState, selected, pin) },
            if (session?.member?.role == "admin") ({ confirmRemove = true }) else null
        )
        else key(installation.managed, session?.member?.id, profile?.id) {
            // Keying on install mode, member and profile discards every remembered workspace state
            // when any of them changes, so no library, page or selection carries over between
            // owners.
            SynchronizedWorkspace(
                store,
                installation,
                session,
                profile,
                busy,
                member,
                { addons -> applyNextAction(store, installationState, scope, busyState, errorState, member, addons) },
                { checkAction(store, installationState, profileState, sessionState, checkingSessionState, scope, busyState, errorState, member) },
                { meta -> metaAction(store, sessionState, profileState, installationState, scope, busyState, errorState, member, meta) },
                if (installation.managed && session?.member?.role == "admin") ({ confirmRemove = true }) else null
            )
        }
    }
    // Session updates from the account window go through onSessionChanged, which also revalidates
    // the selected profile.
    if (accountOpen && session != null) AccountWindow(member, session!!, { updated ->
        onSessionChanged(offline, sessionState, profileState, updated)
    }, { accountOpen = false })
    if (offlineDialog) AlertDialog(
        { offlineDialog = false },
        { OfflineButton(scope, member, offline, offlinePinState, errorState, offlineGrantState, offlineDialogState, busyState, installationState) },
        { CloseDialogButton(offlineDialogState) },
        { Text("Downloads offline") },
        { PinField(offlinePinState) }
    )
    // The prompt closes on the click; the removal then runs as one action.
    if (confirmRemove) AlertDialog(
        { confirmRemove = false },
        { RemoveButton(scope, member, store, vault, offline, confirmRemoveState, sessionState, profileState, installationState, busyState, errorState) },
        { CancelRemoveButton(confirmRemoveState) },
        { Text("Remover este Windows") },
        { Text("Este equipamento deixa de estar associado à tua conta.") }
    )
    // Both confirm buttons close their prompt before starting the action, so the dialog vanishes
    // even when the action is ignored because another is running.
    if (confirmLogout) AlertDialog(
        { confirmLogout = false },
        { LogoutButton(scope, member, vault, offline, confirmLogoutState, sessionState, profileState, offlineGrantState, busyState, errorState, installationState) },
        { CancelLogoutButton(confirmLogoutState) },
        { Text("Terminar sessão") },
        { Text("Podes iniciar sessão novamente quando quiseres.") }
    )
}


/**
 * Centers a card capped at 480 dp wide within padded full-screen space; CenterCardBody lays out
 * its title, description and content.
 */
@Composable
private fun CenterCard(title: String, description: String, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
        Surface(Modifier.widthIn(max = 480.dp), shape = RoundedCornerShape(24.dp), color = panel) {
            CenterCardBody(title, description, content)
        }
    }
}

/**
 * Field state lives here, so it survives switching between sign-in and registration but is
 * discarded when Login leaves composition, for example after a successful sign-in.
 */
@Composable
private fun Login(busy: Boolean,
                  login: (String, String, Boolean) -> Unit,
                  remove: (() -> Unit)?,
                  offline: (() -> Unit)? = null) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var reveal by remember { mutableStateOf(false) }
    var register by remember { mutableStateOf(false) }
    CenterCard(
        title = if (register) "Criar conta" else "Bem-vindo à Aurora",
        description = "A tua conta Aurora, também no computador."
    ) {
        // The third argument tells the caller whether to create an account or sign in.
        loginContent(
            busy, login, remove, offline,
            username, { username = it },
            password, { password = it },
            reveal, { reveal = it },
            register, { register = it },
        )
    }
}

// Content of the login card: credentials fields, submit and mode toggle, plus optional remove/offline actions.
@Composable private fun ColumnScope.loginContent(
    busy: Boolean,
    login: (String, String, Boolean) -> Unit,
    remove: (() -> Unit)?,
    offline: (() -> Unit)?,
    username: String,
    onUsername: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    reveal: Boolean,
    onReveal: (Boolean) -> Unit,
    register: Boolean,
    onRegister: (Boolean) -> Unit,
) {
    // Input is truncated to 32 characters on every change, so longer pasted text is cut rather
    // than rejected.
    OutlinedTextField(
        username,
        { onUsername(it.take(32)) },
        Modifier.focusRing().fillMaxWidth(),
        enabled = !busy,
        label = { Text("Utilizador") },
        singleLine = true,
    )
    // The password is capped at 128 characters; the trailing button only toggles the visual mask
    // and never alters the value.
    OutlinedTextField(
        password,
        { onPassword(it.take(128)) },
        Modifier.focusRing().fillMaxWidth(),
        enabled = !busy,
        label = { Text("Senha") },
        trailingIcon = {
            TextButton({ onReveal(!reveal) }, Modifier.focusRing()) {
                Text(
                    if (reveal) "Ocultar" else "Mostrar",
                    fontSize = 12.sp,
                )
            }
        },
        visualTransformation = if (reveal) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        singleLine = true,
    )
    // isNotBlank rejects whitespace-only input as well as empty fields.
    val valid = !busy && username.isNotBlank() && password.isNotBlank()
    // login only launches the work, so the password is cleared before the request finishes, and a
    // failed attempt needs it typed again.
    Button(
        { login(username, password, register); onPassword("") },
        Modifier.focusRing().fillMaxWidth(),
        enabled = valid,
    ) {
        Text(if (register) "Registar" else "Entrar")
    }
    // Switching mode changes only the title, the button label and the flag passed to login; both
    // fields keep their contents.
    TextButton(
        { onRegister(!register) },
        Modifier.focusRing(),
        enabled = !busy,
    ) {
        Text(
            if (register) "Já tenho conta" else "Criar uma conta",
        )
    }
    // Each optional action appears only when the caller supplies a callback, and both are disabled
    // while an action runs.
    if (remove != null) {
        TextButton(
            remove,
            Modifier.focusRing(),
            enabled = !busy,
        ) { Text("Remover perfil escolhido") }
    }
    if (offline != null) {
        OutlinedButton(
            offline,
            Modifier.focusRing(),
            enabled = !busy,
        ) { Text("Continuar offline com uma janela única") }
    }
}

// A profile with a PIN becomes pending and asks for the PIN; otherwise it is selected right away.
private fun selectProfile(
    profile: Profile,
    select: (Profile, String) -> Unit,
    pending: MutableState<Profile?>,
    pin: MutableState<String>,
) {
    if (profile.hasPin) {
        pending.value = profile
        // The PIN is cleared so that digits typed for an earlier profile are never sent with this
        // one.
        pin.value = ""
    } else {
        select(profile, "")
    }
}

// Runs one action at a time; a second call while busy is ignored.
private fun desktopAppContentAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
    member: MemberClient,
    block: suspend () -> Unit,
) {
    // The busy check and set happen synchronously in the caller before launching, so two quick
    // clicks start a single block.
    if (busy.value) return
    // Clearing the error at the start stops an old message from sitting next to a new attempt.
    busy.value = true; error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are reported only for managed installs, in a separate coroutine so the
            // error text appears without waiting for the report.
            if (installation.value.managed) scope.launch { reportAccountAction(member, e) }
            // An HttpFailure shows its own message as is; every other exception becomes the
            // generic connection hint.
            error.value = if (e is HttpFailure) e.message else "Não foi possível concluir. Verifica a ligação e tenta novamente."
        } finally {
            // busy is reset in finally, including when the block is cancelled.
            busy.value = false
        }
    }
}

@Composable
private fun RowScope.UsernameText(session: MutableState<Session?>) {
    // Only composed inside the header's session != null branch, which is the guarantee the
    // non-null assertion relies on.
    Text(session.value!!.member.username)
}

@Composable
private fun RowScope.AccountLabel(unreadProblems: MutableState<Int>) {
    // For example, 3 unread answers give "Conta · 3 resposta(s)", and 0 gives just "Conta".
    val unread = unreadProblems.value
    Text(if (unread > 0) "Conta · $unread resposta(s)" else "Conta")
}

private fun loginAction(
    member: MemberClient,
    offline: OfflineDownloads,
    installation: MutableState<Installation>,
    session: MutableState<Session?>,
    sessionVerifiedAt: MutableState<Long?>,
    vault: WindowsVault,
    profile: MutableState<Profile?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    username: String,
    password: String,
    register: Boolean,
) {
    // signIn receives every holder it may update, so after success the installation, session,
    // verification time and profile all change within this single action.
    desktopAppContentAction(scope, busy, error, installation, member) {
        signIn(member, username, password, register, offline, installation, session, sessionVerifiedAt, vault, profile)
    }
}

@Composable
private fun ColumnScope.ActionButton(
    scope: CoroutineScope,
    member: MemberClient,
    busy: MutableState<Boolean>,
    session: MutableState<Session?>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
) {
    // The click handler is remembered per scope and member; the captured holders are themselves
    // remembered upstream, so they stay the same objects across recompositions.
    Button(
        onClick = remember(scope, member) {
            { retryAction(member, session, scope, busy, error, installation) }
        },
        modifier = Modifier.focusRing(),
        enabled = !busy.value,
    ) {
        Text("Tentar novamente")
    }
}

private fun retryAction(
    member: MemberClient,
    session: MutableState<Session?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
) {
    // refreshSession writes the session holder; once the member is active, the pending card gives
    // way to the profile picker.
    desktopAppContentAction(scope, busy, error, installation, member) { refreshSession(member, session) }
}

private fun unlockAction(
    member: MemberClient,
    offline: OfflineDownloads,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
    p: Profile,
    pin: String,
) {
    // p and pin come from the profile picker; a profile without a PIN arrives here with an empty
    // string.
    desktopAppContentAction(scope, busy, error, installation, member) { unlockProfile(member, p, pin, offline, session, profile) }
}

private fun applyNextAction(
    store: DesktopStore,
    installation: MutableState<Installation>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    member: MemberClient,
    next: List<Addon>,
) {
    // next is the whole add-on list to keep, so installing, toggling and removing all pass a
    // complete replacement list.
    desktopAppContentAction(scope, busy, error, installation, member) { loadAddons(store, next, installation) }
}

private fun checkAction(
    store: DesktopStore,
    installation: MutableState<Installation>,
    profile: MutableState<Profile?>,
    session: MutableState<Session?>,
    checking: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    member: MemberClient,
) {
    // Besides the installation, installPackAndReset also gets the profile, session and checking
    // holders.
    desktopAppContentAction(scope, busy, error, installation, member) { installPackAndReset(store, installation, profile, session, checking) }
}

private fun metaAction(
    store: DesktopStore,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    installation: MutableState<Installation>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    member: MemberClient,
    meta: Meta,
) {
    desktopAppContentAction(scope, busy, error, installation, member) {
        // Only reached when no library sync exists; synchronizedWorkspaceContent sends favorites
        // through the sync otherwise.
        favoriteMeta(store, meta, installation, session, profile)
    }
}


/**
 * Keeps the current profile only if the updated session still lists one with the same id,
 * otherwise sets it to null, which shows the picker; offline data is cleared in both cases.
 */
private fun onSessionChanged(
    offline: OfflineDownloads,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    updated: Session,
) {
    session.value = updated
    profile.value = updated.profiles.find { p -> p.id == profile.value?.id }
    offline.clear()
}

@Composable
private fun OfflineButton(
    scope: CoroutineScope,
    member: MemberClient,
    offline: OfflineDownloads,
    offlinePin: MutableState<String>,
    error: MutableState<String?>,
    offlineGrant: MutableState<OfflineGrant?>,
    offlineDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    installation: MutableState<Installation>,
) {
    // Remembered per scope, member and offline store, so the button keeps one handler while the
    // dialog stays open.
    TextButton(
        onClick = remember(scope, member, offline) {
            { offlineAction(offline, offlinePin, error, offlineGrant, offlineDialog, scope, busy, installation, member) }
        },
        modifier = Modifier.focusRing(),
    ) {
        Text("Confirmar")
    }
}

private fun offlineAction(
    offline: OfflineDownloads,
    offlinePin: MutableState<String>,
    error: MutableState<String?>,
    offlineGrant: MutableState<OfflineGrant?>,
    offlineDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    installation: MutableState<Installation>,
    member: MemberClient,
) {
    // unlockOfflineGrant gets the PIN, grant and dialog holders, so a successful unlock can set
    // the grant and close the dialog in the same action.
    desktopAppContentAction(scope, busy, error, installation, member) { unlockOfflineGrant(offline, offlinePin, error, offlineGrant, offlineDialog) }
}

@Composable
private fun CloseDialogButton(offlineDialog: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { offlineDialog.value = false } },
        modifier = Modifier.focusRing(),
    ) {
        Text("Cancelar")
    }
}


// Masked PIN entry that keeps only digits, at most six of them.
@Composable
private fun PinField(offlinePin: MutableState<String>) {
    val pin = offlinePin.value
    OutlinedTextField(
        value = pin,
        onValueChange = { offlinePin.value = it.filter(Char::isDigit).take(6) },
        modifier = Modifier.focusRing(),
        label = { Text("Offline PIN") },
        visualTransformation = PasswordVisualTransformation(),
    )
}

@Composable
private fun RemoveButton(
    scope: CoroutineScope,
    member: MemberClient,
    store: DesktopStore,
    vault: WindowsVault,
    offline: OfflineDownloads,
    confirmRemove: MutableState<Boolean>,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    installation: MutableState<Installation>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    TextButton(onClick = {
        confirmRemove.value = false
        desktopAppContentAction(scope, busy, error, installation, member) {
            // Removal also passes the store and installation to logoutMember, which plain logout
            // does not receive.
            logoutMember(member, store, session, vault, offline, profile, installation)
        }
    }, modifier = Modifier.focusRing()) { Text("Remove") }
}

@Composable
private fun CancelRemoveButton(confirmRemove: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmRemove.value = false },
        modifier = Modifier.focusRing(),
    ) {
        Text("Cancel")
    }
}

@Composable
private fun LogoutButton(
    scope: CoroutineScope,
    member: MemberClient,
    vault: WindowsVault,
    offline: OfflineDownloads,
    confirmLogout: MutableState<Boolean>,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    offlineGrant: MutableState<OfflineGrant?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
) {
    TextButton(onClick = {
        confirmLogout.value = false
        desktopAppContentAction(scope, busy, error, installation, member) {
            // Logout also clears the offline grant holder, so an open offline panel closes
            // together with the session.
            logoutAndClear(member, vault, offline, session, profile, offlineGrant)
        }
    }, modifier = Modifier.focusRing()) { Text("Logout") }
}

@Composable
private fun CancelLogoutButton(confirmLogout: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmLogout.value = false },
        modifier = Modifier.focusRing(),
    ) {
        Text("Cancel")
    }
}

@Composable
private fun CenterCardBody(
    title: String,
    description: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Title, description and the caller's content are spaced 18 dp apart inside 32 dp of padding.
    Column(
        modifier = Modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(description, color = muted)
        content()
    }
}

// The Profiles composable lays out the profile picker, the admin and remove buttons,
// and the pending-profile dialog.


@Composable
private fun profileCardContent(p: Profile) {
    Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ProfileAvatar(p)
        Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Marks cards whose selection goes through the PIN dialog instead of happening at once.
        if (p.hasPin) Text("PIN", color = muted, fontSize = 11.sp)
    }
}

// The PIN is sent with the pending profile; the dialog closes as the selection starts.
@Composable
private fun confirmButtonContent(busy: Boolean, select: (Profile, String) -> Unit, p: Profile, pin: MutableState<String>, pending: MutableState<Profile?>) {
    // Enabled only when nothing is running and at least one digit has been typed.
    Button({ pending.value = null; select(p, pin.value) }, Modifier.focusRing(), enabled = !busy && pin.value.isNotEmpty()) { Text("Entrar") }
}

@Composable
private fun dismissButtonContent(pending: MutableState<Profile?>) {
    TextButton({ pending.value = null }, Modifier.focusRing()) { Text("Cancelar") }
}

@Composable
private fun dialogTitle(p: Profile) {
    Text(p.name)
}

@Composable
private fun dialogText(pin: MutableState<String>) {
    PinField(pin)
}

@Composable
private fun Profiles(
    session: Session,
    busy: Boolean,
    select: (Profile, String) -> Unit,
    remove: (() -> Unit)?,
) {
    // pending and pin are local to the picker, so they reset whenever Profiles leaves composition.
    val pending = remember { mutableStateOf<Profile?>(null) }
    val pin = remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Quem vai ver?", fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                session.profiles.forEach { p ->
                    Surface(
                        modifier = Modifier.focusRing().width(150.dp).clickable(enabled = !busy) {
                            selectProfile(p, select, pending, pin)
                        },
                        shape = RoundedCornerShape(20.dp),
                        color = panel
                    ) {
                        profileCardContent(p)
                    }
                }
            }
            // Shows the plan limits taken from the member record.
            Text(
                "Até ${session.member.maxDevices} dispositivo(s) · ${session.member.maxProfiles} perfil(is)",
                color = muted
            )
            // Shown only to admins; it opens the system browser through java.awt.Desktop.
            if (session.member.role == "admin")
                TextButton(
                    { Desktop.getDesktop().browse(URI("https://portal.example/admin/")) },
                    Modifier.focusRing(),
                    content = {
                        Text("Revenda / Admin — em breve")
                    }
                )
            remove?.let {
                TextButton(
                    onClick = it,
                    modifier = Modifier.focusRing(),
                    enabled = !busy,
                    content = {
                        Text("Remover este dispositivo")
                    }
                )
            }
        }
    }
    // The dialog exists only while a profile is pending; dismissing it or confirming sets pending
    // to null.
    pending.value?.let { p ->
        AlertDialog(
            { pending.value = null },
            { confirmButtonContent(busy, select, p, pin, pending) },
            { dismissButtonContent(pending) },
            { dialogTitle(p) },
            { dialogText(pin) },
        )
    }
}


/**
 * Loads the synced library and availability monitor for one owner, shows progress or a retry until
 * the library is ready, then hands the merged state to Workspace.
 */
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
    removePack: (() -> Unit)?,
) {
    // The owner key is "memberId/profileId" for managed installs, for example "12/3", and "base"
    // otherwise. The caller reaches this only after the session and profile branches, so both are
    // non-null when managed.
    val owner = if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base"
    val history = LocalHistory.current
    // These states are keyed on owner, so a different owner starts with no sync, no failure and a
    // zero retry count.
    var sync by remember(owner) { mutableStateOf<DesktopLibrarySync?>(null) }
    var failed by remember(owner) { mutableStateOf(false) }
    var retry by remember(owner) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // The token and profile id are captured once per owner, so the loaders keep the credentials
    // they started with even if the client's token changes later.
    val txToken = remember(owner) { member.token }
    val txProfile = remember(owner) { profile?.id }
    // rememberUpdatedState lets the loaders read the current add-on list without restarting the
    // effects when it changes.
    val txAddons = rememberUpdatedState(installation.addons)

    var availability by remember(owner) { mutableStateOf<DesktopAvailability?>(null) }
    var availabilityFailed by remember(owner) { mutableStateOf(false) }
    // Builds the availability monitor on IO and then refreshes it in a loop; a failure at any
    // stage sets the flag and ends the loop, keeping the last published monitor.
    LaunchedEffect(owner) {
        if (!installation.managed) return@LaunchedEffect
        try {
            val monitor = withContext(Dispatchers.IO) {
                MonitorAvailability(store, owner, member, txToken!!, txProfile!!, txAddons).build()
            }
            availability = monitor
            // Refresh availability once a minute while the effect is active.
            while (isActive) {
                withContext(Dispatchers.IO) { awaitAvailability(monitor) }
                delay(60_000)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            availabilityFailed = true
        }
    }

    // Keyed on owner and retry, so the retry button simply increments the counter to run the whole
    // load again.
    LaunchedEffect(owner, retry) {
        if (!installation.managed) return@LaunchedEffect
        failed = false
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadSynchronizedLibrary(store, owner, txAddons, member, txToken!!, txProfile!!, installation, history, scope)
            }
            // History is attached before sync is published, so the workspace never shows a library
            // whose history is not yet linked.
            history.attach(loaded)
            sync = loaded
            // coroutineScope suspends until the collectors started by LibraryCollect end, so the
            // effect stays alive while collecting, and a key change cancels them together.
            coroutineScope { LibraryCollect(loaded, history, owner).run(this) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            failed = true
        }
    }
    // Only managed installs wait here; base installs never load a sync and go straight to the
    // content with a null library and status.
    if (installation.managed && sync == null) {
        Column {
            Text(if (failed) "Não foi possível abrir a biblioteca. Os dados foram preservados." else "A abrir o perfil…")
            if (failed) Button(onClick = { retry++ }, modifier = Modifier.focusRing()) { Text("Tentar novamente") }
        }
        return
    }
    // Both are null for base installs, since sync stays null there.
    val library = sync?.state?.collectAsState()?.value
    val status = sync?.status?.collectAsState()?.value
    val saveErrorState = remember { mutableStateOf(false) }
    val saveError by saveErrorState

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
        // Counts rows with a positive availableAt; for example, availableAt values 0, 5 and 9 give
        // 2.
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
        // Provided even when null, so panels below must cope with availability that is missing or
        // has failed.
        CompositionLocalProvider(LocalAvailability provides availability) {
            // sync is passed as a lambda so the favorite handler reads the current sync at click
            // time rather than the value at composition.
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
                saveError = saveErrorState,
            )
        }
    }
}

// The workspace of one owner: synced favorites replace the local ones for this owner, and a
// favorite goes through the sync once one exists.
@Composable
private fun synchronizedWorkspaceContent(
    scope: ColumnScope,
    store: DesktopStore,
    state: DesktopLibraryState?,
    installation: Installation,
    owner: String,
    session: Session?,
    profile: Profile?,
    busy: Boolean,
    member: MemberClient,
    update: (List<Addon>) -> Unit,
    installPack: () -> Unit,
    sync: () -> DesktopLibrarySync?,
    favorite: (Meta) -> Unit,
    coroutineScope: CoroutineScope,
    removePack: (() -> Unit)?,
    saveError: MutableState<Boolean>,
) = with(scope) {
    // weight(1f) gives the workspace all height left below the status lines.
    Box(Modifier.weight(1f)) {
        Workspace(
            store.directory,
            if (state == null) installation
            else installation.copy(favorites = installation.favorites + (owner to state.favorites)),
            session,
            profile,
            busy,
            member,
            update,
            installPack,
            { m: Meta ->
                val current = sync()
                // Without a sync, the favorite goes through the store action; otherwise the save
                // is launched in the workspace scope and reports failure through the saveError
                // holder.
                if (current == null) {
                    favorite(m)
                } else {
                    coroutineScope.launch { saveFavorite(current, m, saveError) }
                }
            },
            removePack,
        )
    }
}

@Composable
private fun Workspace(
    root: Path, installation: Installation, session: Session?, profile: Profile?,
    busy: Boolean, member: MemberClient, update: (List<Addon>) -> Unit,
    installPack: () -> Unit, favorite: (Meta) -> Unit, removePack: (() -> Unit)?,
) {
    // Page and resume title are not keyed, but the key block around the workspace already resets
    // them on each owner change.
    val pageState = remember { mutableStateOf("Explorar") }
    var page by pageState
    val resumeTitleState = remember { mutableStateOf<WatchEntry?>(null) }
    var resumeTitle by resumeTitleState
    var attribution by remember { mutableStateOf(false) }
    val role = session?.member?.role
    // Base installs can always manage add-ons; managed installs only when the member's role is
    // admin.
    val canManage = !installation.managed || role == "admin"
    Column(Modifier.fillMaxSize()) {
        LocalReferenceEntry(installation, member)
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
                    // Any tab click drops a pending resume title, so switching tabs never reopens
                    // a title later.
                    Surface(onClick = { page = item; resumeTitle = null }, modifier = Modifier.focusRing().fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp), color = if (page == item) mint.copy(alpha = .16f) else Color.Transparent, contentColor = if (page == item) mint else muted) {
                        workspaceTabContent(icon, item)
                    }
                }
                Spacer(Modifier.weight(1f))
                // Opens the about dialog; it reuses the download icon.
                IconButton({ attribution = true }, Modifier.focusRing()) { AuroraIcon("download", "Sobre", Modifier.size(22.dp)) }
            }
            Box(Modifier.weight(1f).fillMaxHeight().padding(24.dp)) {
                // Each branch rebuilds the same owner key as SynchronizedWorkspace.
                // "Administração" draws nothing unless the role is admin. "Explorar" and
                // "Biblioteca" both use Browse, the library showing the owner's favorites in
                // reverse stored order.
                when (page) {
                    "Downloads" -> DownloadsPanel(if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base", member, installation.managed)
                    "IPTV" -> IptvPanel(root, if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base")
                    "Administração" -> if (role == "admin") AdminPanel(member)
                    "Add-ons" -> Addons(installation, update, installPack, removePack, busy)
                    "Continuar a ver" -> ContinueWatching(
                        if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base",
                        installation,
                        member,
                        onWatchEntryExplore(resumeTitleState, pageState),
                    )
                    "Avisos" -> AvailabilityPanel(onDesktopEntryExplore(installation, session, profile, resumeTitleState, pageState))
                    else -> Browse(installation, if (page == "Biblioteca") (installation.favorites[if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base"] ?: emptyList()).asReversed() else null, favorite, member, resumeTitle) { resumeTitle = null }
                }
            }
        }
    }
    // The about dialog is 280 dp wide and scrolls, so its long texts stay reachable.
    if (attribution) InAppDialog({ attribution = false }, "Sobre a Aurora", width = 280.dp) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            workspaceVersionInfo(installation)
            Text("Aurora é um cliente multiplataforma em Kotlin/Compose. Não hospeda conteúdo e não inclui servidores, páginas, torrents, captchas ou resolução de proteções.", color = muted)
            Text("Servidores oficiais podem sincronizar perfis, configuração de add-ons, cookies e histórico entre dispositivos. Em modo local, esses dados ficam somente neste aparelho.", color = muted)
            Text("Login local não exige servidor. Licença, planos, privilégios e downloads comerciais ficam nos servidores oficiais quando conectados.", color = muted)
            Text("Atribuição: utiliza dados públicos da The Movie Database; não é endossado por TMDB. Imagens/metadados pertencem aos respectivos detentores de direitos.", color = muted)
            Text("Torna Tudo Disponível Gratuito!", color = mint, fontWeight = FontWeight.Black)
        }
    }
}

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
 * Builds a WatchEntry for the current owner with both numeric fields set to 0, then switches to
 * Explorar, where Browse opens the title as its initial title.
 */
private fun onDesktopEntryExplore(installation: Installation, session: Session?, profile: Profile?, resumeTitleState: MutableState<WatchEntry?>, pageState: MutableState<String>): (DesktopAvailabilityEntry) -> Unit = { it ->
    resumeTitleState.value = WatchEntry(if (installation.managed) "${session!!.member.id}/${profile!!.id}" else "base", it.meta, it.video, 0, 0)
    pageState.value = "Explorar"
}
/**
 * Passes the chosen entry through unchanged and switches to Explorar, so Browse opens it with its
 * saved video.
 */
private fun onWatchEntryExplore(resumeTitleState: MutableState<WatchEntry?>, pageState: MutableState<String>): (WatchEntry) -> Unit = { it ->
    resumeTitleState.value = it
    pageState.value = "Explorar"
}

@Composable
private fun workspaceVersionInfo(installation: Installation) {
    Column(
        Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Managed installs show the service label; base installs show the base name.
        Text(if (installation.managed) "Aurora Serviço · Super Pack" else "Aurora Base")
        Text("Versão ${DesktopConfig.version}")
        Text("Dados de catálogo: TMDB. Este produto utiliza a API TMDB, mas não é aprovado nem certificado pela TMDB.")
    }
}

/**
 * URLs are truncated to 8192 characters on input.
 */
private fun onAddonsUrlChanged(urlState: MutableState<String>): (String) -> Unit = { text -> urlState.value = text.take(8192) }
/**
 * Items are keyed by manifest id, so each card's deleting flag stays with its add-on when the list
 * changes.
 */
private fun installedList(installation: Installation, busy: Boolean, update: (List<Addon>) -> Unit, lazyColumn: LazyListScope) {
    val addons = installation.addons
    lazyColumn.items(addons, key = { addon -> addon.manifest.id }) { addon ->
        var deleting by remember { mutableStateOf(false) }
        Surface(color = Color.White, contentColor = Color(0xFF0F172A), shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, Color(0xFFE2E8F0)), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(addon.manifest.name, fontWeight = FontWeight.Bold)
                        Text(addon.manifest.id, color = Color(0xFF64748B), fontSize = 12.sp)
                    }
                    // Enabling or disabling keeps the add-on installed.
                    Switch(addon.enabled, ToggleAddonListener(update, installation, addon), Modifier.focusRing(), enabled = !busy && !deleting)
                    Button(
                        colors = ButtonDefaults.buttonColors(contentColor = Color(0xFFB91C1C)),
                        enabled = !busy && !deleting,
                        onClick = {
                            deleting = true
                            RemoveAddonAction(update, installation, addon)()
                        }
                    ) { Text(if (deleting) "Removendo" else "Remover") }
                }
                if (!addon.manifest.description.isNullOrBlank()) Text(addon.manifest.description, color = Color(0xFF64748B), fontSize = 13.sp)
                Text(addon.manifest.types.joinToString(", "), color = Color(0xFF64748B), fontSize = 12.sp)
            }
        }
    }
}

// Add-ons screen: URL preview, pack install/remove buttons, status message, installed list and preview dialog.
@Composable
private fun Addons(
    installation: Installation,
    update: (List<Addon>) -> Unit,
    installPack: () -> Unit,
    removePack: (() -> Unit)?,
    busy: Boolean,
) {
    val urlState = remember { mutableStateOf("") }
    val url by urlState
    val previewState = remember { mutableStateOf<Addon?>(null) }
    var preview by previewState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val scope = rememberCoroutineScope()
    // The client is remembered once and reused by every preview this screen starts.
    val client = remember { AddonClient(UrlPolicy(false)) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Os teus add-ons", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // The pack install is offered only to base installs; removal appears whenever the caller
        // supplies a callback.
        if (!installation.managed) OutlinedButton(installPack, Modifier.focusRing(), enabled = !busy) { Text("Instalar pack de AddOns") }
        removePack?.let { remove -> OutlinedButton(remove, Modifier.focusRing(), enabled = !busy) { Text("Remover pack de AddOns") } }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                url,
                onAddonsUrlChanged(urlState),
                Modifier.focusRing().weight(1f),
                label = { Text("URL do addon") },
                singleLine = true,
            )
            Button({
                loading = true
                message = null
                // The loader receives the URL, preview, message and loading holders, so it alone
                // ends the loading state and shows either a preview or a message.
                scope.launch { AddonPreviewLoader(installPack, client, urlState, previewState, messageState, loadingState).load() }
            }, Modifier.focusRing(), enabled = !loading && !busy && url.isNotBlank()) {
                Text("Pré-visualizar")
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) { installedList(installation, busy, update, this) }
    }
    preview?.let { addon ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { addonDialogAction(update, installation, addon, previewState, urlState) },
            dismissButton = { addonDialogDismiss(previewState) },
            title = { addonDialogTitle(addon) },
            text = { addonDialogBody(addon) },
        )
    }
}

@Composable
private fun addonDialogAction(
    update: (List<Addon>) -> Unit,
    installation: Installation,
    addon: Addon,
    preview: MutableState<Addon?>,
    url: MutableState<String>,
): Unit =
    run {
        // Replaces any installed addon with the same manifest id, then closes the preview.
        val install =
            remember(update, installation, addon) {
                {
                    // For example, with installed [a, b] and a preview sharing b's id, the new
                    // list is [a, the preview], with the replacement moved to the end.
                    update(
                        installation.addons
                            .filterNot { installed -> installed.manifest.id == addon.manifest.id }
                            .plus(addon),
                    )
                    // Closing the preview and clearing the URL happen right after update is
                    // called; update only starts the action, so they do not wait for it to finish.
                    preview.value = null
                    url.value = ""
                    Unit
                }
            }

        TextButton(
            onClick = install,
            modifier = Modifier.focusRing(),
            content = { Text("Instalar") },
        )
    }

@Composable
private fun addonDialogDismiss(preview: MutableState<Addon?>): Unit =
    run {
        val dismiss =
            remember {
                {
                    preview.value = null
                    Unit
                }
            }

        TextButton(
            onClick = dismiss,
            modifier = Modifier.focusRing(),
            content = { Text("Cancelar") },
        )
    }

@Composable
private fun addonDialogTitle(addon: Addon): Unit =
    run {
        Text(addon.manifest.name)
    }

@Composable
private fun addonDialogBody(addon: Addon): Unit =
    run {
        // Shows up to 500 characters of description, then the host of the add-on URL and its
        // declared capabilities.
        Text(
            addon.manifest.description.take(500) + "\n\n" +
                URI(addon.url).host + "\nRecursos: " +
                addon.manifest.capabilities().joinToString(),
        )
    }

/**
 * Shows either the given library list or paged catalog results in a grid, with a detail panel for
 * the selected title; initialTitle opens a title directly and is consumed once.
 */
@Composable
private fun Browse(
    installation: Installation,
    library: List<Meta>?,
    favorite: (Meta) -> Unit,
    member: MemberClient,
    initialTitle: WatchEntry? = null,
    initialConsumed: () -> Unit = {},
) {
    val gridState = rememberLazyGridState()
    val gridFocus = remember { FocusRequester() }
    val gridFocusManager = LocalFocusManager.current
    val browseScope = rememberCoroutineScope()
    val client = remember { AddonClient(UrlPolicy(false)) }
    // Each catalog of every enabled add-on is paired with its add-on, and chosen indexes into this
    // flat list.
    val catalogs = installation.addons.filter { it.enabled }.flatMap { a -> a.manifest.catalogs.map { a to it } }
    val cinemaOnlyState = remember { mutableStateOf(false) }
    val cinemaOnly by cinemaOnlyState
    // -1 means the combined movie-and-series view; an index past the list end gives a null entry
    // and no active catalogs.
    val chosenState = remember { mutableStateOf(-1) }
    val chosen by chosenState
    val entry = catalogs.getOrNull(chosen)
    val combined = chosen == -1
    // The combined view keeps only movie and series catalogs and, through distinctBy, the first of
    // each type per add-on URL, so an add-on with two movie catalogs contributes only the first.
    val activeCatalogs = if (combined) catalogs.filter { listOf("movie", "series").contains(it.second.type) }.distinctBy { it.first.url to it.second.type } else listOfNotNull(entry)
    val cursorsState = remember { mutableStateOf(emptyMap<String, Int>()) }
    var cursors by cursorsState
    val queryState = remember { mutableStateOf("") }; val query by queryState
    val genreState = remember { mutableStateOf("") }; val genre by genreState
    val skipState = remember { mutableStateOf(0) }
    val skip by skipState
    val nextSkipState = remember { mutableStateOf<Int?>(null) }
    var nextSkip by nextSkipState
    // Remembered once, so initialTitle changes after the first composition are ignored.
    val opening = remember { initialTitle }
    val itemsState = remember { mutableStateOf(emptyList<Meta>()) }; var items by itemsState
    val selectedState = remember { mutableStateOf(opening?.meta) }; var selected by selectedState
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState
    val failureState = remember { mutableStateOf<String?>(null) }; var failure by failureState
    val detailFailureState = remember { mutableStateOf(false) }; var detailFailure by detailFailureState
    val detailState = remember { mutableStateOf(opening?.meta) }; var detail by detailState
    val seasonState = remember { mutableStateOf(opening?.video?.season) }; var season by seasonState
    // Na primeira carga o título de abertura continua selecionado.
    var firstCatalog by remember { mutableStateOf(true) }
    // O título de abertura é consumido uma única vez.
    LaunchedEffect(Unit) { initialConsumed() }
    val retryState = remember { mutableStateOf(0) }
    val retry by retryState

    // Reloads whenever the source, filters, page or retry count change. A library list is shown as
    // is, with no paging.
    LaunchedEffect(library, activeCatalogs, query, genre, cinemaOnly, skip, retry) {
        if (library != null) {
            items = library
            nextSkip = null
            return@LaunchedEffect
        }
        if (activeCatalogs.isEmpty()) {
            items = emptyList()
            nextSkip = null
            return@LaunchedEffect
        }
        loading = true
        failure = null
        // skip 0 starts a fresh listing, clearing the items and the selection, except on the first
        // load when an opening title should stay selected.
        if (skip == 0) {
            items = emptyList()
            if (!firstCatalog || opening == null) { selected = null }
        }
        firstCatalog = false
        try {
            // Espera antes de pesquisar para não fazer um pedido por cada tecla.
            if (query.isNotBlank()) delay(350L)
            // browsePages reads the filters and cursors through their holders and returns, per
            // catalog, a key, its items and a next cursor.
            val pages = browsePages(activeCatalogs, client, skipState, cursorsState, queryState, genreState, cinemaOnlyState)
            val incoming = pages.flatMap { it.second }.distinctBy { it.type to it.id }
            // Later pages append to the current items, and the second distinctBy drops titles
            // already shown on earlier pages.
            items = (if (skip == 0) incoming else items + incoming).distinctBy { it.type to it.id }
            cursors = pages.mapNotNull { page -> page.third?.let { page.first to it } }.toMap()
            // skip counts pages, not items: while any catalog still returns a cursor, the next
            // page is skip + 1, for example 2 to 3.
            nextSkip = if (cursors.isNotEmpty()) skip + 1 else null
            if (incoming.isEmpty()) {
                // An empty page while some catalog still reports a cursor is shown as a partial
                // failure, with a retry.
                if (pages.any { it.third != null }) failure = "Não foi possível carregar todos os catálogos. Tenta novamente."
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failure = "Não foi possível carregar o catálogo."
        } finally {
            loading = false
        }
    }
    // Shows the grid item at once, then replaces it with full metadata from the first enabled
    // add-on that supports meta for its type and id. With no such add-on, the grid item stays as
    // the detail. For a series without a season, setting the initial season reruns the keyed
    // effect, which loads again with that season.
    suspend fun openResolvedDetail() {
        detail = selected
        detailFailure = false
        val current = selected ?: return
        val provider = installation.addons.firstOrNull { add ->
            add.enabled && add.manifest.supports("meta", current.type, current.id)
        } ?: return
        try {
            val loaded = client.meta(provider, current.type, current.id, season)
            detail = loaded
            if (current.type == "series" && season == null) season = loaded.initialSeason()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            detailFailure = true
        }
    }

    LaunchedEffect(selected, season) { openResolvedDetail() }
    // The panel starts expanded only when it was opened from an opening title and that title is
    // the current selection.
    val detailExpandedState = remember { mutableStateOf(opening?.meta?.id == selected?.id && opening != null) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        BrowseBody(
            library, activeCatalogs, queryState, skipState, combined, entry, catalogs, chosenState, genreState,
            cinemaOnlyState, loadingState, failureState, retryState, itemsState, gridFocus, gridFocusManager,
            browseScope, gridState, selectedState, seasonState, detailExpandedState, nextSkipState, detailState,
            opening, favorite, detailFailureState, installation, member,
        )
    }
}

/**
 * The built-in catalog add-on gets fixed movie and series labels; every other catalog shows its
 * own name.
 */
private fun catalogLabel(addon: Addon, catalog: Catalog): String =
    when {
        addon.manifest.id == "org.example.aurora.catalog" && catalog.type == "movie" -> "Filmes"
        addon.manifest.id == "org.example.aurora.catalog" && catalog.type == "series" -> "Séries"
        else -> catalog.name
    }


/**
 * Conteúdo do ecrã de catálogo: título, chips, grelha e painel de detalhe.
 */
@Composable
private fun BoxWithConstraintsScope.BrowseBody(
    library: List<Meta>?,
    activeCatalogs: List<Pair<Addon, Catalog>>,
    query: MutableState<String>,
    skip: MutableState<Int>,
    combined: Boolean,
    entry: Pair<Addon, Catalog>?,
    catalogs: List<Pair<Addon, Catalog>>,
    chosen: MutableState<Int>,
    genre: MutableState<String>,
    cinemaOnly: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failure: MutableState<String?>,
    retry: MutableState<Int>,
    items: MutableState<List<Meta>>,
    gridFocus: FocusRequester,
    gridFocusManager: FocusManager,
    browseScope: CoroutineScope,
    gridState: LazyGridState,
    selected: MutableState<Meta?>,
    season: MutableState<Int?>,
    detailExpanded: MutableState<Boolean>,
    nextSkip: MutableState<Int?>,
    detail: MutableState<Meta?>,
    opening: WatchEntry?,
    favorite: (Meta) -> Unit,
    detailFailure: MutableState<Boolean>,
    installation: Installation,
    member: MemberClient,
) {
    // The measured width is captured for the detail panel, whose expanded size is a fraction of
    // it.
    val availableWidth = maxWidth
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(
                if (library == null) "Encontra a tua próxima história" else "A tua biblioteca",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            if (library == null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BrowseChips(activeCatalogs, query, skip, combined, entry, catalogs, chosen, genre, cinemaOnly)
                }
            }
            if (readLoading(loading)) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            failure.value?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    // Incrementing retry reruns the load effect with the same filters and page.
                    TextButton({ writeRetry(retry, readRetry(retry) + 1) }, Modifier.focusRing()) { RetryLabel() }
                }
            }
            // Once loading ends with no items, the empty hint depends on the source: library, no
            // active catalogs, or an empty search.
            if (!loading.value && items.value.isEmpty()) {
                Text(
                    if (library != null) "Guarda títulos para os encontrares aqui."
                    else if (activeCatalogs.isEmpty()) "Ativa um add-on de catálogo para começar."
                    else "Não foram encontrados títulos.",
                    color = muted,
                )
            }
            Column(Modifier.weight(1f).fillMaxWidth()) {
                // The grid box takes focus itself and handles the arrow keys before the grid does,
                // through GridKeyHandler.
                Box(
                    Modifier.weight(1f).fillMaxWidth().focusRequester(gridFocus).focusable()
                        // As setas movem o foco pela grelha e fazem scroll até ao cartão.
                        .onPreviewKeyEvent(
                            remember(gridFocusManager, browseScope, gridState) {
                                GridKeyHandler(gridFocusManager, browseScope, gridState, items)
                            }
                        )
                ) {
                    // Adaptive columns fit as many 145 dp cards as the width allows.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(145.dp),
                        modifier = Modifier.fillMaxSize().padding(end = 16.dp),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        browseItems(items, selected, season, detailExpanded)
                    }
                    VerticalScrollbar(
                        rememberScrollbarAdapter(gridState),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                        style = LocalScrollbarStyle.current.copy(
                            thickness = 8.dp,
                            unhoverColor = mint.copy(alpha = 0.5f),
                            hoverColor = mint,
                        ),
                    )
                }
                // Setting skip to the next page reruns the load effect, which appends the new page
                // to the current items.
                nextSkip.value?.let { next ->
                    TextButton({ writeSkip(skip, next) }, Modifier.focusRing(), enabled = !loading.value) { MoreLabel() }
                }
            }
        }
        detail.value?.let { m ->
            key(m.type, m.id) {
                // Expanded width is 68% of the available width, capped: 1000 dp available gives
                // 680 dp, while 1400 dp gives 952, capped to 820; collapsed is a fixed 320 dp. The
                // opening video is passed only when this detail is the opening title, and closing
                // clears both the selection and the detail.
                TitleDetailPanel(
                    m,
                    season.value,
                    { browseSeasonChanged(season, it) },
                    detailExpanded.value,
                    { browseDetailExpandedChanged(detailExpanded, it) },
                    detailFailure.value,
                    opening?.takeIf { it.meta.id == m.id }?.video,
                    {
                        selected.value = null
                        detail.value = null
                    },
                    { favorite(m) },
                    // Alargado ocupa até 68% da largura, no máximo 820 dp.
                    Modifier.width(
                        if (detailExpanded.value) (availableWidth * 0.68f).coerceAtMost(820.dp) else 320.dp
                    ).fillMaxHeight(),
                ) { video -> browseSourcesEntry(installation, member, m, video) }
            }
        }
    }
}

// Search, the catalog and genre pickers and the cinema filter above the grid.
@Composable
private fun BrowseChips(
    activeCatalogs: List<Pair<Addon, Catalog>>,
    query: MutableState<String>,
    skip: MutableState<Int>,
    combined: Boolean,
    entry: Pair<Addon, Catalog>?,
    catalogs: List<Pair<Addon, Catalog>>,
    chosen: MutableState<Int>,
    genre: MutableState<String>,
    cinemaOnly: MutableState<Boolean>,
) {
    val catalogMenu = remember { mutableStateOf(false) }
    val genreMenu = remember { mutableStateOf(false) }
    // Every edit restarts paging at page 0 through browseSearchChanged.
    OutlinedTextField(
        query.value,
        { browseSearchChanged(query, skip, it) },
        Modifier.focusRing().width(260.dp),
        label = { Text("Pesquisar") },
        singleLine = true,
    )
    Box {
        OutlinedButton({ writeCatalogMenu(catalogMenu, true) }, Modifier.focusRing()) { browseCatalogLabel(combined, entry) }
        DropdownMenu(readCatalogMenu(catalogMenu), { writeCatalogMenu(catalogMenu, false) }) {
            browseCatalogMenu(catalogs, chosen, genre, skip, catalogMenu, cinemaOnly)
        }
    }
    // The genres offered are the options the active catalogs declare.
    val genres = activeCatalogs.flatMap { (_, catalog) -> catalog.extra.filter { it.name == "genre" }.flatMap { it.options.orEmpty() } }.distinct()
    // The genre menu appears only when some active catalog declares genre options.
    if (genres.isNotEmpty()) Box {
        OutlinedButton({ writeGenreMenu(genreMenu, true) }, Modifier.focusRing()) { browseGenreLabel(genre) }
        DropdownMenu(readGenreMenu(genreMenu), { writeGenreMenu(genreMenu, false) }) { browseGenreMenu(genres, genre, skip, genreMenu) }
    }
    if (activeCatalogs.any { it.second.supportsCinemaFilter() }) {
        // Toggling the filter also resets paging, since the current pages came from the other
        // filter state.
        FilterChip(cinemaOnly.value, { cinemaOnly.value = !cinemaOnly.value; skip.value = 0 }, { Text("Em cinema") }, Modifier.focusRing())
    }
}

@Composable
private fun RetryLabel() {
    Text("Tentar novamente")
}

@Composable
private fun MoreLabel() {
    Text("Mais títulos")
}

private fun LazyGridScope.browseItems(
    itemsState: MutableState<List<Meta>>,
    selected: MutableState<Meta?>,
    season: MutableState<Int?>,
    detailExpanded: MutableState<Boolean>,
) {
    val list = itemsState.value
    // Items are keyed by "type/id" so the grid keeps their state across reloads.
    items(list.size, key = { list[it].type + "/" + list[it].id }) { index ->
        BrowseGridItem(list, selected, season, detailExpanded)(this, index)
    }
}

private fun writeSkip(skip: MutableState<Int>, value: Int) {
    skip.value = value
}

// A new search query is capped at 200 characters and restarts paging.
private fun browseSearchChanged(query: MutableState<String>, skip: MutableState<Int>, text: String) {
    query.value = text.take(200)
    skip.value = 0
}

private fun readCatalogMenu(catalogMenu: MutableState<Boolean>): Boolean = catalogMenu.value

private fun writeCatalogMenu(catalogMenu: MutableState<Boolean>, value: Boolean) {
    catalogMenu.value = value
}

private fun readGenreMenu(genreMenu: MutableState<Boolean>): Boolean = genreMenu.value

@Composable
private fun RowScope.browseCatalogLabel(combined: Boolean, entry: Pair<Addon, Catalog>?) {
    Text(
        if (combined) "Filmes e séries" else entry?.let { catalogLabel(it.first, it.second) } ?: "Catálogo",
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ColumnScope.browseCatalogMenu(
    catalogs: List<Pair<Addon, Catalog>>,
    chosen: MutableState<Int>,
    genre: MutableState<String>,
    skip: MutableState<Int>,
    catalogMenu: MutableState<Boolean>,
    cinemaOnly: MutableState<Boolean>,
) {
    // The combined choice resets genre and paging but keeps the cinema filter, while picking a
    // single catalog also turns the cinema filter off.
    DropdownMenuItem(text = { Text("Filmes e séries") }, onClick = { chosen.value = -1; genre.value = ""; skip.value = 0; writeCatalogMenu(catalogMenu, false) })
    catalogs.forEachIndexed { index, pair ->
        DropdownMenuItem(text = { Text(catalogLabel(pair.first, pair.second)) },
            onClick = { chosen.value = index; genre.value = ""; cinemaOnly.value = false; skip.value = 0; writeCatalogMenu(catalogMenu, false) }) }
}

private fun writeGenreMenu(genreMenu: MutableState<Boolean>, value: Boolean) {
    genreMenu.value = value
}

@Composable
private fun RowScope.browseGenreLabel(genre: MutableState<String>) {
    // An empty genre means no genre filter.
    Text(genre.value.ifBlank { "Todos os géneros" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun ColumnScope.browseGenreMenu(
    genres: List<String>,
    genre: MutableState<String>,
    skip: MutableState<Int>,
    genreMenu: MutableState<Boolean>,
) {
    (listOf("") + genres).forEach { g -> DropdownMenuItem(text = { Text(g.ifBlank { "Todos os géneros" }) },
        onClick = { genre.value = g; skip.value = 0; writeGenreMenu(genreMenu, false) }) }
}

private fun browseSeasonChanged(season: MutableState<Int?>, value: Int?) {
    season.value = value
}

private fun browseDetailExpandedChanged(detailExpanded: MutableState<Boolean>, value: Boolean) {
    detailExpanded.value = value
}

@Composable
private fun browseSourcesEntry(installation: Installation, member: MemberClient, m: Meta, episode: Video?) {
    Sources(installation, member, m, episode)
}

private fun readRetry(retry: MutableState<Int>): Int = retry.value

private fun writeRetry(retry: MutableState<Int>, value: Int) {
    retry.value = value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}


// Draws a cover image with loading, empty and retry states.
@Composable
fun Poster(
    url: String?,
    modifier: Modifier
) {
    // Keyed on url, so a new cover starts with a zero retry count and a loading state.
    var retry by remember(url) { mutableStateOf(0) }
    var loading by remember(url) { mutableStateOf(!url.isNullOrBlank()) }
    // Reruns on a url or retry change and clears the old bitmap first, so a stale cover never
    // shows while the next one loads.
    val bitmap by produceState<ImageBitmap?>(null, url, retry) {
        value = null
        loading = !url.isNullOrBlank()
        try {
            if (!url.isNullOrBlank()) {
                value = posters.load(url)
            }
        } finally {
            // Loading ends in finally, so a spinner never stays after the load completes.
            loading = false
        }
    }
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(panel),
        contentAlignment = Alignment.Center
    ) {
        bitmap?.let {
            Image(
                it,
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } ?: Column(
            Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // After loading with no bitmap: a blank url shows a fixed message, and any other url
            // offers a retry that increments the counter to reload.
            if (loading) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else if (url.isNullOrBlank()) {
                Text("Capa indisponível", color = muted, style = MaterialTheme.typography.labelMedium)
            } else {
                TextButton(
                    { retry++ },
                    Modifier.focusRing()
                ) { Text("Tentar novamente", color = mint) }
            }
        }
    }
}
