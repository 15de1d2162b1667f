/*
 * Runs one title's playback window by registering its content with the shared PlaybackHost and
 * remounting that content whenever a managed source fails. Inside each mount, PlaybackContent
 * races torrent candidates or takes a direct URL, then starts a native player on an AWT canvas. It
 * keeps the start-up cover up until a frame is shown, then polls the player every half second to
 * drive the controls, buffer health and source-trial reports. A failure in that coroutine goes
 * through retryWithout, which excludes the source and bumps the attempt counter that keys the
 * content, so a fresh player resumes at the last position. The controls, menus and dialogs share
 * the MutableState holders created in PlaybackContent, and the helpers below write them and run
 * player calls on Dispatchers.IO.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JPanel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.addons.Video
import org.example.aurora.player.PlaybackBufferHealth
import org.example.aurora.player.RequiredPieceProgress
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.SourceWaitBudget
import org.example.aurora.player.StablePlaybackEvidence
import org.example.aurora.player.StartupPresentation
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.SubtitleResolver
import org.example.aurora.player.canonicalSubtitleTag
import org.example.aurora.player.embeddedSubtitleFingerprint
import org.example.aurora.player.mergeSubtitles
import org.example.aurora.player.playbackProofMargin
import org.example.aurora.player.subtitleLabel
import org.example.aurora.player.subtitleLanguage
import org.example.aurora.player.subtitleLanguageLabel
import org.example.aurora.player.subtitleMimeType

/**
 * Entry point. The retry state is remembered here, outside the key block in PlaybackWindowBody, so
 * attempt, excluded and resumeOverride survive each remount, while everything PlaybackContent
 * remembers is rebuilt per attempt.
 */
@Composable
fun PlaybackWindow(
    meta: Meta,
    video: Video?,
    addons: List<Addon>,
    candidates: List<SourceChoice>,
    member: MemberClient,
    managed: Boolean,
    historyOwner: String? = null,
    prefetched: SpeculativeLease? = null,
    close: () -> Unit,
) {
    val host = LocalPlaybackHost.current
    // A bare object serves as this window's identity token; it equals only itself, so a later
    // window that took over the host never matches it.
    val owner = remember { Any() }
    // Sources left out after failing, kept for the whole life of the window.
    val excluded = remember { mutableStateOf(emptySet<SourceChoice>()) }
    // Retry counter; its value keys the content below, so each increment throws away the old
    // player tree.
    val attempt = remember { mutableStateOf(0) }
    // Position to resume from after a retry; null on the first attempt, which lets the start-up
    // code fall back to saved history.
    val resumeOverride = remember { mutableStateOf<Long?>(null) }
    // The host renders the latest content lambda, so it is kept as updated state.
    val content = rememberUpdatedState<@Composable () -> Unit> {
        PlaybackWindowBody(
            meta = meta,
            video = video,
            addons = addons,
            candidates = candidates,
            member = member,
            managed = managed,
            historyOwner = historyOwner,
            prefetched = prefetched,
            close = close,
            attempt = attempt,
            excluded = excluded,
            resumeOverride = resumeOverride,
        )
    }
    // Keyed on the host, so a different host gets the registration again and the old one is
    // released by the returned disposable.
    DisposableEffect(host) {PlaybackWindowEffect(host, owner, content)
    }
}

@Composable
private fun PlaybackWindowBody(
    meta: Meta,
    video: Video?,
    addons: List<Addon>,
    candidates: List<SourceChoice>,
    member: MemberClient,
    managed: Boolean,
    historyOwner: String?,
    prefetched: SpeculativeLease?,
    close: () -> Unit,
    attempt: MutableState<Int>,
    excluded: MutableState<Set<SourceChoice>>,
    resumeOverride: MutableState<Long?>,
) {
    // Each retry attempt remounts the playback content.
    key(attempt.value) {
        // Example: candidates [A, B, C] with excluded {A} leaves [B, C] for this attempt.
        val activeCandidates = candidates.filterNot { it in excluded.value }
        val initialResumeMs = resumeOverride.value
        // The speculative lease is only offered on the first attempt; after any retry the probes
        // start without it.
        val prefetchForCurrentCandidate = prefetched.takeIf { attempt.value == 0 }
        // Captures the full candidate list rather than activeCandidates; retryWithout checks
        // excluded itself. Remembered so the callback stays the same object across recompositions
        // of one attempt.
        val onPlaybackFailure: (SourceChoice?, Long) -> Boolean =
            remember(managed, candidates) {
                { failedSource, positionMs ->
                    retryWithout(managed, candidates, attempt, excluded, resumeOverride, failedSource, positionMs)
                }
            }
        PlaybackContent(
            meta,
            video,
            addons,
            activeCandidates,
            member,
            managed,
            historyOwner,
            initialResumeMs,
            prefetchForCurrentCandidate,
            onPlaybackFailure,
            close,
        )
    }
}

// When a managed source fails and another candidate remains, exclude the failed one
// and retry from the same position.
internal fun retryWithout(
    managed: Boolean,
    candidates: List<SourceChoice>,
    attempt: MutableState<Int>,
    excluded: MutableState<Set<SourceChoice>>,
    resumeOverride: MutableState<Long?>,
    failedSource: SourceChoice?,
    positionMs: Long,
): Boolean =
                    if (
                        managed &&
                        failedSource != null &&
                        attempt.value < 4 &&
                        candidates.any { it != failedSource && it !in excluded.value }
                    ) {
                        // Example: candidates [A, B], nothing excluded, A fails at attempt 0 at 95
                        // 000 ms. B remains, so excluded becomes {A}, resume is 95 000 and attempt
                        // becomes 1. If B then fails, no candidate is left and the result is
                        // false. Because attempt must be below 4, there are at most four retries.
                        excluded.value = excluded.value + failedSource
                        resumeOverride.value = positionMs
                        // Written after excluded and the resume position, so the remount this
                        // triggers reads both new values.
                        attempt.value += 1
                        true
                    } else {
                        // False tells the caller that no retry happened, so it shows the failure
                        // itself.
                        false
                    }

/**
 * Reads content.value while composing, so each recomposition of the host draws the newest lambda.
 */
@Composable
private fun PlaybackWindowContent(content: State<@Composable () -> Unit>) {
    content.value()
}

/**
 * Points the host at this window: owner first, then a content lambda that reads the updated state
 * rather than a fixed copy.
 */
private fun DisposableEffectScope.PlaybackWindowEffect(
    host: PlaybackHost,
    owner: Any,
    content: State<@Composable () -> Unit>,
): DisposableEffectResult {
    host.owner = owner
    host.content = { PlaybackWindowContent(content) }
    // Owner and content are cleared on dispose, only while the host still points at this window.
    return PlaybackWindowDisposable(host, owner)
}

/**
 * Keyed on the window by its caller, so a new window gets its own restore on dispose.
 */
private fun DisposableEffectScope.PlaybackContentEffect(
    window: ComposeWindow,
    state: WindowState,
    previousPlacement: MutableState<WindowPlacement>,
): DisposableEffectResult {
    // Restore the placement the window had before playback, while it is still fullscreen.
    return FullscreenRestore(window, state, previousPlacement)
}

// Labels of the audio and subtitle menu buttons.
private object PlaybackStrings {
    /**
     * Portuguese labels, matching the other on-screen text in this window.
     */
    const val audio = "Áudio"
    const val subtitles = "Legendas"
}

/**
 * The player screen: starts the chosen source on its own canvas behind the start-up cover, keeps
 * the controls in step with the player and records the position when it leaves composition.
 */
@Composable
private fun PlaybackContent(
    meta: Meta,
    video: Video?,
    addons: List<Addon>,
    candidates: List<SourceChoice>,
    member: MemberClient,
    managed: Boolean,
    historyOwner: String?,
    initialResumeMs: Long?,
    prefetched: SpeculativeLease?,
    onPlaybackFailure: (SourceChoice?, Long) -> Boolean,
    close: () -> Unit,
) {
    // Saved history supplies the resume position and stores the winning torrent source.
    val history = LocalHistory.current
    val (window, windowState) = LocalPlayerWindow.current
    val scope = rememberCoroutineScope()
    // One service per mount; a retry remounts, so each attempt reports through a new service.
    val service = remember { PlaybackService(member, meta, video, managed) }
    val styled = remember { StyledSubtitles() }
    // A plain list, not state: the start-up coroutine fills it and the teardown effect gets the
    // same list to release the probes.
    val probes = remember { mutableListOf<DesktopTorrent>() }
    // The native player draws into this heavyweight canvas; the black background shows until the
    // first frame.
    val canvas = remember { Canvas().apply { background = java.awt.Color.BLACK } }
    val surface = remember { JPanel(BorderLayout()).apply { background = java.awt.Color.BLACK; add(canvas) } }
    // Completed by PlayerSurface once the panel is in the window; the start-up coroutine waits on
    // it before creating any player.
    val attached = remember { CompletableDeferred<Unit>() }
    // Starts as the current placement and is overwritten just before entering fullscreen, so
    // leaving fullscreen can go back to it.
    val previousPlacement = remember { mutableStateOf(windowState.placement) }
    val player = remember { mutableStateOf<NativePlayer?>(null) }
    val winner = remember { mutableStateOf<DesktopTorrent?>(null) }
    // Start-up status text; cleared to empty once playback is revealed, which also hides it from
    // the controls.
    val status = remember { mutableStateOf("A preparar…") }
    val failed = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val paused = remember { mutableStateOf(false) }
    // Time of the last input in nanoTime units; every new value restarts the hide timer.
    val lastInteraction = remember { mutableStateOf(System.nanoTime()) }
    val controlsVisible = remember { mutableStateOf(true) }
    val health = remember { PlaybackBufferHealth() }
    // Last activity name sent to the member service; "" means none yet.
    val activityState = remember { mutableStateOf("") }
    // Slider fraction from 0 to 1 while the viewer drags; null otherwise.
    val seek = remember { mutableStateOf<Float?>(null) }
    val position = remember { mutableStateOf(0L) }
    val duration = remember { mutableStateOf(0L) }
    val volume = remember { mutableStateOf(100) }
    // Last volume above zero, so unmuting returns to it rather than to 100.
    val audibleVolume = remember { mutableStateOf(100) }
    val audioMenu = remember { mutableStateOf(false) }
    val subtitleMenu = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf(emptyList<VideoTrack>()) }
    // -1 means no audio track has been read yet.
    val audioId = remember { mutableStateOf(-1) }
    // -1 means no embedded subtitle track is active.
    val subtitleId = remember { mutableStateOf(-1) }
    val subtitles = remember { mutableStateOf(emptyList<Subtitle>()) }
    val selectedSubtitle = remember { mutableStateOf<Subtitle?>(null) }
    // Set by any choice in the subtitle menu; after that the automatic pick no longer runs.
    val manualSubtitle = remember { mutableStateOf(false) }
    val offset = remember { mutableStateOf(0L) }
    val presentation = remember { mutableStateOf(SubtitlePresentation()) }
    val subtitleMessage = remember { mutableStateOf("") }
    val subtitleRecords = remember { mutableStateOf(emptyMap<String, JsonObject>()) }
    val subtitleSettings = remember { mutableStateOf(false) }
    val reportDialog = remember { mutableStateOf(false) }
    val ignoreDialog = remember { mutableStateOf(false) }
    val subtitleBusy = remember { mutableStateOf(false) }
    val recommendationsReady = remember { mutableStateOf(false) }
    // Becomes true once, when the start-up cover is lifted; many effects below wait for it.
    val visiblePlayback = remember { mutableStateOf(false) }
    val revealReady = remember { mutableStateOf(false) }
    val audioOnlyReady = remember { mutableStateOf(false) }
    // Milliseconds from the start of the start-up coroutine to the first shown image; stays 0 for
    // audio-only sources.
    val firstImageAtMs = remember { mutableStateOf(0L) }

    DisposableEffect(styled) { styledSubtitlesEffect(styled, this) }
    DisposableEffect(window) { PlaybackContentEffect(window, windowState, previousPlacement) }
    DisposableEffect(Unit) {
        // The states are passed as holders, so the teardown reads their final values when it runs.
        PlaybackTeardown(prefetched, probes, player, this, history, historyOwner, meta, video, position, duration)
    }
    // The member service hears the playback start, pause, resume, end and close.
    LaunchedEffect(visiblePlayback.value, paused.value, ended.value) {
        if (!visiblePlayback.value) return@LaunchedEffect
        // Example: first reveal from "" gives "start"; a pause gives "pause"; unpausing gives
        // "resume"; the end gives "end"; replaying after the end gives "start" again.
        activityState.value = when {
            ended.value -> "end"
            paused.value -> "pause"
            activityState.value in setOf("", "end") -> "start"
            else -> "resume"
        }
        service.activity(activityState.value, position.value, duration.value)
    }
    DisposableEffect(Unit) {
        // The close report is sent on the cleanup executor with runBlocking, so leaving
        // composition does not wait for the network; the position is the one held at that moment.
        onDispose { NativeTorrent.cleanup.execute { runBlocking { service.activity("close", position.value, duration.value) } } }
    }
    // While playing, the bars hide a few seconds after the last input; a mouse move, click or key brings them back.
    DisposableEffect(Unit) {
        // A toolkit-wide listener sees input for every AWT component in the application, not only
        // the player canvas.
        val input = AWTEventListener { event ->
            if (event.id in setOf(MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_PRESSED, KeyEvent.KEY_PRESSED))
                lastInteraction.value = System.nanoTime()
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(input, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.KEY_EVENT_MASK)
        onDispose { Toolkit.getDefaultToolkit().removeAWTEventListener(input) }
    }
    // Any change to these keys cancels the previous run, so the delay only finishes after three
    // quiet seconds with nothing open.
    LaunchedEffect(lastInteraction.value, paused.value, ended.value, audioMenu.value, subtitleMenu.value) {
        controlsVisible.value = true
        if (paused.value || ended.value || audioMenu.value || subtitleMenu.value) return@LaunchedEffect
        delay(3_000)
        controlsVisible.value = false
    }
    // Loading after a seek from the bar is not a rebuffer.
    LaunchedEffect(seek.value == null) {
        // The key flips both when a drag starts and when it ends; only the end, once the player is
        // visible, tells health that a seek happened, in milliseconds.
        if (seek.value == null && visiblePlayback.value) health.seek(System.nanoTime() / 1_000_000)
    }
    // The player stays silent behind the start-up cover; afterwards every volume change reaches it.
    LaunchedEffect(visiblePlayback.value, volume.value) { syncVolume(player, visiblePlayback, volume) }
    // The preferred Portuguese subtitle is chosen by itself until the viewer picks one.
    LaunchedEffect(visiblePlayback.value, subtitles.value, subtitleRecords.value) {
        // manualSubtitle is read but not a key; once the viewer has chosen, later list or record
        // changes return at once.
        if (!visiblePlayback.value || manualSubtitle.value) return@LaunchedEffect
        // Skips the reload when the preferred subtitle is already the selected one.
        preferredExternal(subtitles.value, subtitleRecords.value)?.takeIf { it != selectedSubtitle.value }?.let {
            selectExternal(scope, styled, subtitleRecords, player, selectedSubtitle, presentation, offset, subtitleMessage, it)
        }
    }
    // Embedded text tracks take the style through the player; it skips a style it already shows.
    LaunchedEffect(presentation.value) {
        // Type 2 tracks are embedded subtitles; the one whose id the player reports as current is
        // the active track.
        val track = tracks.value.firstOrNull { it.type == 2 && it.id == subtitleId.value }
        // An external file or a non-text embedded track keeps the player's own rendering, so
        // nothing is applied.
        if (selectedSubtitle.value != null || track?.plainTextSubtitle != true) return@LaunchedEffect
        try {
            player.value?.applySubtitlePresentation(presentation.value)
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
            subtitleMessage.value = "Não foi possível aplicar o estilo a esta faixa."
        }
    }
    // The start-up and polling coroutine runs once per mount and ends only by cancellation or by
    // an exception handled below.
    LaunchedEffect(Unit) {
        // Start time in milliseconds, the base for first-image and audio-ready timings.
        val begin = System.nanoTime() / 1_000_000
        // Example: after a retry at 95 000 ms that value wins; on a first attempt with a history
        // owner the saved position is used; otherwise playback starts at 0.
        val resume = initialResumeMs ?: historyOwner?.let { history.position(it, meta, video) } ?: 0L
        // Probe failure callbacks add reasons here; they are read only if start-up fails, to build
        // the message shown.
        val startupFailures = ConcurrentLinkedQueue<String>()
        // Kept outside the try so the catch can name the failed source; while it is still null,
        // retryWithout returns false.
        var choice: SourceChoice? = null
        try {
            // No player touches the canvas before it is attached to the window.
            attached.await()
            var pending: PreparedDesktopPlayback? = null
            // Torrents take precedence: a direct source is used only when no torrent candidate
            // exists.
            val torrents = candidates.filter { it.source is ResolvedSource.Torrent }
            val url = if (torrents.isNotEmpty()) {
                val cache = Path.of(System.getProperty("java.io.tmpdir"), "aurora-playback")
                // At most nine torrent candidates are probed; the rest are never started.
                torrents.take(9).forEach { option ->
                    probes += DesktopTorrent(
                        option, meta.originalLanguage, cache, resume,
                        onInspected = { file, audio -> service.queueObservedAudio(option, file, audio) },
                        prefetched = prefetched?.takeIf { it.choice == option },
                        failure = { error, metrics -> reportStartupProbeFailure(startupFailures, service, option, error, metrics) },
                    )
                }
                // The first source inspects on a hidden player drawn on the final canvas.
                pending = PreparedDesktopPlayback(canvas, meta.originalLanguage, resume, false)
                    .also(probes.first()::usePreparedPlayer)
                // Status text updates from the probes only while the race runs; finally stops it
                // on success or failure.
                val polling = launch { pollPlaybackStatus(probes, status) }
                val selected = try {
                    // Proven sources race first and unproven ones are the fallback; the callback
                    // cancels every probe that was released. A null result becomes an IOException
                    // that lands in the failure path below.
                    raceWithFallback(probes.filter { it.choice.proven }, probes.filterNot { it.choice.proven }) { released ->
                        released.forEach(DesktopTorrent::cancel)
                    } ?: throw IOException("startup")
                } finally {
                    polling.cancel()
                }
                winner.value = selected
                choice = selected.choice
                // The service reports against the winning torrent's file and its metrics.
                service.file = selected.engine.reportFile()
                service.playbackMetrics = selected.metrics
                // Only a window with a history owner records which torrent played.
                historyOwner?.let { rememberTorrentSource(history, it, meta, video, selected) }
                // The player opens the winner's local bridge URL rather than the torrent itself.
                checkNotNull(selected.bridge).url
            } else {
                // With no torrents, the first direct candidate is used; with neither, start-up
                // fails at once.
                val direct = candidates.firstOrNull { it.source is ResolvedSource.Direct } ?: throw IOException("startup")
                choice = direct
                (direct.source as ResolvedSource.Direct).url
            }
            service.source = choice
            // A source of any other kind brings no subtitles of its own.
            val own = when (val source = choice.source) {
                is ResolvedSource.Direct -> source.subtitles
                is ResolvedSource.Torrent -> source.subtitles
                else -> emptyList()
            }
            // Runs alongside start-up; the menu lists the source's own subtitles merged with those
            // the addons find.
            launch { subtitles.value = mergeSubtitles(own, SubtitleResolver(AddonClient(UrlPolicy(false))).find(addons, meta, video)) }
            // The prepared hidden player from the race is handed over here; the callback publishes
            // the player so the controls can use it.
            val active = acquireDesktopPlayer(winner.value, url, pending, canvas, meta.originalLanguage, resume, false) {
                player.value = it
            }
            // The frame gate is chosen once, from the player and the resume position.
            val gate = withContext(Dispatchers.IO) { FrameGateSelection(active, resume).select() }
            // The cover stays until a frame at the start position is really shown.
            while (!visiblePlayback.value) {
                // Each sample holds the state, the position and the duration in milliseconds, in
                // that order.
                val sample = withContext(Dispatchers.IO) { PlayerStateSample(active).load() }
                // Before the reveal, states 6 and 7 both reject the start-up; after it, state 6
                // only marks the end.
                if (sample.first == 6 || sample.first == 7) throw StartupRejected("media_probe_failed")
                position.value = sample.second
                val frames = withContext(Dispatchers.IO) { DisplayedFramesQuery(active).load() }
                val media = withContext(Dispatchers.IO) { active.tracks() }
                // A source without a video track has no frame to wait for.
                if (sample.first == 3 && media.isNotEmpty() && media.none { it.type == 1 }) audioOnlyReady.value = true
                // Once ready, the flag stays set; revealPlayback below does the one-time reveal.
                if (audioOnlyReady.value || gate.visibleFrame(sample.first, sample.second, frames)) revealReady.value = true
                revealPlayback(revealReady, visiblePlayback, player, position, audioOnlyReady, firstImageAtMs, begin)
                // The cover polls every 50 ms until the reveal.
                if (!visiblePlayback.value) delay(50)
            }
            status.value = ""
            // The source trial begins only after the viewer can see playback.
            launch { startTrial(service) }
            // Tracks are read once after the reveal and not read again by this coroutine.
            tracks.value = withContext(Dispatchers.IO) { loadTracks(active) }
            // Type 0 tracks are the audio tracks reported to the service.
            launch { observeAudioTracks(service, tracks.value.filter { it.type == 0 }) }
            // A failure here leaves recommendationsReady false, which keeps the save button in the
            // subtitle settings disabled.
            launch {
                try {
                    loadSubtitleRecords(service, subtitleRecords)
                    recommendationsReady.value = true
                } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
                }
            }
            // Fresh trial evidence and wait budget per mount, so a retried source starts its trial
            // from zero.
            val evidence = StablePlaybackEvidence()
            val budget = SourceWaitBudget()
            var dropsReported = false
            // The main loop: one sample every 500 ms for as long as the content is composed.
            while (true) {
                val sample = withContext(Dispatchers.IO) { PlayerStateSample(active).load() }
                // Only state 7 stops playback now; state 6 just sets ended below.
                if (sample.first == 7) throw StartupRejected("media_probe_failed")
                position.value = sample.second
                duration.value = sample.third
                ended.value = sample.first == 6
                // The current tracks come from the player each tick, so menu choices show their
                // tick once the player has switched.
                audioId.value = withContext(Dispatchers.IO) { currentAudioTrack(active) }
                subtitleId.value = withContext(Dispatchers.IO) { currentSubtitleTrack(active) }
                // State 3 is playing and state 2 buffering.
                health.sample(System.nanoTime() / 1_000_000, true, sample.first == 3, sample.first == 2)?.let { event ->
                    launch(Dispatchers.IO) {
                        // The stall report runs on IO with this tick's sample and cache metrics,
                        // so the loop does not wait for it.
                        BufferingStallReport(service, event, winner.value?.cacheMetrics().orEmpty(), sample, position).run()
                    }
                }
                // A direct source has no torrent, giving 0 buffered, not complete and no required
                // piece.
                val torrent = winner.value
                val (bufferedMs, complete, required) = withContext(Dispatchers.IO) {
                    Triple(
                        torrent?.let { bufferedMediaMs(it, sample.third) } ?: 0L,
                        torrent?.let { FullyDownloadedCheck(it).check() } == true,
                        torrent?.let { ReadProgressQuery(it).load() }?.takeIf { it.piece >= 0 }
                            ?.let { RequiredPieceProgress(it.piece, it.bytes, it.verified) },
                    )
                }
                // A fully downloaded torrent adds 10 000 to the proof margin. The budget is told
                // that alternatives exist only when playback is managed and another candidate
                // remains.
                sampleSource(
                    service, evidence, budget, System.nanoTime() / 1_000_000, sample.first,
                    playbackProofMargin(if (complete) 10_000.0 else 0.0, bufferedMs), firstImageAtMs.value,
                    managed && candidates.any { it != choice }, required, bufferedMs,
                )
                val diagnostics = withContext(Dispatchers.IO) { active.diagnostics() }
                // Frame drops are reported at most once per mount, with the decoder diagnostics
                // attached to the service.
                if (!dropsReported && (diagnostics["lostFrames"]?.toLong() ?: 0L) > 0L) {
                    dropsReported = true
                    service.decoderMetrics = diagnostics
                    launch { reportFrameDrops(service, ended.value, position) }
                }
                delay(500)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is passed on, so leaving composition is never treated as a failed
            // source.
            throw cancelled
        } catch (_: Exception) {
            // A managed source that fails is left out and playback starts again where it stopped.
            if (!onPlaybackFailure(choice, if (visiblePlayback.value) position.value else resume)) {
                // The collected probe reasons become the message shown on the failure cover.
                status.value = startupFailureMessage(startupFailures)
                failed.value = true
            }
        }
    }

    // The player panel, with the cover in the top slot while starting and the controls in the
    // bottom slot.
    PlayerSurface(
        video = surface,
        // The bars float above the app, so they step aside while a dialog is open.
        visible = controlsVisible.value && !subtitleSettings.value && !reportDialog.value && !ignoreDialog.value,
        modifier = Modifier.fillMaxSize(),
        attached = { attached.complete(Unit) },
        startup = !visiblePlayback.value,
        top = {
            PlaybackStartupCover(
                !visiblePlayback.value, meta, !failed.value, close, status, window, windowState, previousPlacement,
            )
        },
        bottom = {
            PlaybackSurface(
                scope, status, seek, duration, position, player,
                { togglePlayback(scope, lastInteraction, ended, paused, player) },
                managed, service, paused, ended, volume, audibleVolume, audioMenu, subtitleMenu, tracks, audioId,
                subtitleId, selectedSubtitle, manualSubtitle, subtitleRecords, subtitles, offset, presentation,
                subtitleMessage, styled, subtitleSettings, reportDialog, ignoreDialog,
            )
        },
    )
    // The settings dialog reads the active embedded track so it knows whether styling and saving
    // apply.
    if (subtitleSettings.value) {
        val embedded = tracks.value.firstOrNull { it.type == 2 && it.id == subtitleId.value }
        SubtitleSettings(
            style = presentation.value,
            change = { style ->
                onPresentationChosen(presentation, style)
                // An external subtitle is loaded again in the new style, at the same offset.
                selectedSubtitle.value?.let { sub ->
                    scope.launch {
                        try {
                            // The default style plays the subtitle's own URL; any other style
                            // plays a file prepared in that style.
                            val uri = if (style == SubtitlePresentation()) sub.url else styled.prepare(sub, style)
                            withContext(Dispatchers.IO) { applySubtitleFile(uri, player, offset) }
                        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
                            subtitleMessage.value = "Não foi possível aplicar o estilo a esta faixa."
                        }
                    }
                }
            },
            offset = offset.value,
            shift = { onOffsetChanged(scope, offset, player, it) },
            external = selectedSubtitle.value != null || embedded?.plainTextSubtitle == true,
            admin = service.canRecommendSubtitles,
            canSave = recommendationsReady.value &&
                (selectedSubtitle.value?.lang ?: embedded?.language)?.let { subtitleLanguage(it) != "und" } == true,
            busy = subtitleBusy.value,
            message = subtitleMessage.value,
            save = { clear ->
                saveRecommendation(
                    service, scope, selectedSubtitle, tracks, subtitleId, subtitleBusy, recommendationsReady,
                    subtitleRecords, offset, presentation, subtitleMessage, clear,
                )
            },
            close = { subtitleSettings.value = false },
        )
    }
    // The problem report gets the current position, duration, external subtitle and offset when
    // the dialog opens.
    if (reportDialog.value) {
        ProblemDialog(service, position.value, duration.value, selectedSubtitle.value, offset.value) { reportDialog.value = false }
    }
    if (ignoreDialog.value) {
        IgnoreTorrentDialog(service, close = { ignoreDialog.value = false }, ignored = { ignoreDialog.value = false })
    }
}

/**
 * One sample of the playing source (state 3 playing, 2 buffering): the source trial's first "slow"
 * or "stable" is sent once, with the played time and the click-to-first-frame time, and a source
 * that waits past its budget fails, so that the window moves on to the next candidate.
 */
internal fun CoroutineScope.sampleSource(
    service: PlaybackService,
    evidence: StablePlaybackEvidence,
    budget: SourceWaitBudget,
    now: Long,
    state: Int,
    margin: Double,
    startMs: Long,
    alternatives: Boolean,
    required: RequiredPieceProgress?,
    bufferedMs: Long,
) {
    // reported is set before the send and cleared only if trialResult returns false, so an
    // undelivered outcome can come out of evidence again.
    evidence.sample(now, state == 3, state == 2, margin)?.let { outcome ->
        evidence.reported = true
        // Captured now, so the send uses this sample's played time even though it runs later.
        val played = evidence.playedMs
        // An outcome that was not delivered is sampled and sent again.
        launch { if (!service.trialResult(outcome, played, margin, startMs)) evidence.reported = false }
    }
    // The exception ends the polling loop, and its catch passes the source to onPlaybackFailure,
    // which may retry without it.
    if (budget.expired(now, state == 2, state == 3, alternatives = alternatives, required = required, bufferedMs = bufferedMs))
        throw StartupRejected("source_wait_expired")
}

// The torrent's verified read-ahead as media time, at the file's mean byte rate.
private suspend fun bufferedMediaMs(torrent: DesktopTorrent, durationMs: Long): Long {
    // The third field of the report is the file size; a missing, unparsable or non-positive size
    // gives 0, which also avoids dividing by zero.
    val size = torrent.engine.reportFile().getOrNull(2)?.toLongOrNull()?.takeIf { it > 0 } ?: return 0L
    return readAheadBytes(torrent) * durationMs / size
}

/**
 * Styled subtitles are closed on the cleanup executor when the effect leaves composition.
 */
private fun styledSubtitlesEffect(styled: StyledSubtitles, scope: DisposableEffectScope): DisposableEffectResult =
    SubtitlesDisposable(scope, styled)

/**
 * Replaces the records with the server's preferences keyed by their language; a missing list
 * empties the map, and with two entries for one language the later wins.
 */
internal fun loadRecommendations(subtitleRecordsState: MutableState<Map<String, JsonObject>>, result: JsonObject) {
    subtitleRecordsState.value =
        result["preferences"]?.jsonArray.orEmpty().associate { item ->
            val data = item.jsonObject
            data.getValue("language").jsonPrimitive.content to data
        }
}

/**
 * Switches to an embedded track, taking the offset and style from a saved preference only when its
 * fingerprint matches this track.
 */
private fun selectEmbedded(
    scope: CoroutineScope,
    tracksState: MutableState<List<VideoTrack>>,
    subtitleRecordsState: MutableState<Map<String, JsonObject>>,
    selectedSubtitleState: MutableState<Subtitle?>,
    subtitleIdState: MutableState<Int>,
    offsetState: MutableState<Long>,
    playerState: MutableState<NativePlayer?>,
    presentationState: MutableState<SubtitlePresentation>,
    subtitleMessageState: MutableState<String>,
    track: VideoTrack,
) {
    val preference = idealFor(subtitleRecordsState, track.language, embeddedFingerprint(tracksState, track))
    val offset = preference?.get("offsetMs")?.jsonPrimitive?.longOrNull ?: 0L
    // Clearing the external selection is what later checks use to tell that an embedded track is
    // active.
    selectedSubtitleState.value = null
    // The id and offset change at once, before the player confirms, so the menu tick moves
    // immediately.
    subtitleIdState.value = track.id; offsetState.value = offset
    scope.launch {
        try {
            withContext(Dispatchers.IO) { playbackContentSelectEmbedded(track, offset, playerState) }
            // Only plain-text tracks take a saved style; other tracks are reset to the default
            // presentation.
            presentationState.value = if (track.plainTextSubtitle) presentationFrom(preference) else SubtitlePresentation()
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
            subtitleMessageState.value = "Não foi possível aplicar o estilo a esta faixa."
        }
    }
}

/**
 * Loads an external subtitle with the style and offset from a matching saved preference; the
 * selection changes only after the player accepts it.
 */
private fun selectExternal(
    scope: CoroutineScope,
    styled: StyledSubtitles,
    subtitleRecordsState: MutableState<Map<String, JsonObject>>,
    playerState: MutableState<NativePlayer?>,
    selectedSubtitleState: MutableState<Subtitle?>,
    presentationState: MutableState<SubtitlePresentation>,
    offsetState: MutableState<Long>,
    subtitleMessageState: MutableState<String>,
    sub: Subtitle
) {
    scope.launch {
        try {
            // A saved preference only applies when it was recorded for this exact subtitle file.
            val preference = (subtitleRecordsState.value[subtitleFamily(sub.lang)]?.get("preference") as? JsonObject)
                ?.takeIf { it["fingerprint"]?.jsonPrimitive?.content == externalSubtitleFingerprint(sub) }
            val style = presentationFrom(preference)
            // The default style keeps the original URL; any other style is written to a prepared
            // file first.
            val prepared = if (style == SubtitlePresentation()) sub.url else styled.prepare(sub, style)
            val offset = preference?.get("offsetMs")?.jsonPrimitive?.longOrNull ?: 0L
            withContext(Dispatchers.IO) { playbackContentSelectExternal(prepared, offset, playerState) }
            // Written only after the player call succeeded, so a failed load leaves the previous
            // selection in place.
            selectedSubtitleState.value = sub; presentationState.value = style; offsetState.value = offset
            subtitleMessageState.value = ""
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
            subtitleMessageState.value = "Não foi possível carregar a legenda. Escolhe outra no CC."
        }
    }
}

/**
 * Lifts the start-up cover once and records how long the start took.
 */
private fun revealPlayback(
    revealReady: MutableState<Boolean>,
    visiblePlayback: MutableState<Boolean>,
    player: MutableState<NativePlayer?>,
    position: MutableState<Long>,
    audioOnlyReady: MutableState<Boolean>,
    firstImageAtMs: MutableState<Long>,
    begin: Long,
) {
    // Does nothing until the frame or audio gate passes, and nothing again after the first reveal.
    if (!revealReady.value || visiblePlayback.value) return

    visiblePlayback.value = true
    // Reveal only once: mark the cover hidden at the current playback position.
    player.value?.markCoverHidden(position.value)
    // Audio-only sources log a ready time and leave firstImageAtMs at 0; otherwise the first-image
    // time is stored for the trial report.
    if (audioOnlyReady.value) {
        StartupTrace.event("player_audio_ready", "elapsedMs=${System.nanoTime() / 1_000_000 - begin}")
    } else {
        firstImageAtMs.value = System.nanoTime() / 1_000_000 - begin
        StartupTrace.event("player_first_image", "elapsedMs=${firstImageAtMs.value}")
    }
}

@Composable
private fun PlaybackStartupCover(
    showStartup: Boolean,
    meta: Meta,
    artworkEnabled: Boolean,
    close: () -> Unit,
    status: MutableState<String>,
    window: ComposeWindow,
    windowState: WindowState,
    previousPlacement: MutableState<WindowPlacement>,
) {
    // After the reveal this slot holds only the top bar over the video.
    if (!showStartup) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF10151C)) {
            PlaybackTopBar(close, meta, window, windowState, previousPlacement)
        }
    } else {
        // Failure turns artwork off, so a failed start shows the status text instead of the
        // poster.
        val artwork: ImageBitmap? = remember(meta, artworkEnabled) {
            if (artworkEnabled) posters.cached(meta.background, meta.poster) else null
        }
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            if (artworkEnabled) {
                StartupPresentation(
                    meta.name,
                    artwork,
                    Modifier.fillMaxSize(),
                )
            } else {
                // On failure the black panel shows the failure message written by the start-up
                // coroutine.
                Surface(Modifier.fillMaxSize(), color = Color.Black) { StatusPanel(status) }
            }
            TextButton(
                onClick = close,
                modifier = Modifier.padding(12.dp),
            ) { Text("Close") }
        }
    }
}

/**
 * Centres the current status text and recomposes as it changes.
 */
@Composable
private fun StatusPanel(status: MutableState<String>) {
    Box(Modifier.fillMaxSize(), Alignment.Center) { Text(status.value) }
}

/**
 * Top bar shown over the playing video, with back, title and a fullscreen toggle.
 */
@Composable
private fun PlaybackTopBar(close: () -> Unit, meta: Meta, window: ComposeWindow, state: WindowState, previousPlacement: MutableState<WindowPlacement>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = close, modifier = Modifier.focusRing()) { Text("Back") }
        Text(meta.name, modifier = Modifier.weight(1f), maxLines = 1)
        // Leaving fullscreen restores the placement remembered before entering it.
        val toggleWindowFullscreen = remember(window, state) { { if (isDesktopFullscreen(window)) { setDesktopPlacement(window, state, previousPlacement.value) } else { previousPlacement.value = state.placement; setDesktopPlacement(window, state, WindowPlacement.Fullscreen) } } }
        TextButton(onClick = toggleWindowFullscreen, modifier = Modifier.focusRing()) {
            Text(
                text = "Fullscreen"
            )
        }
    }
}

/**
 * Dark backing surface for the controls; every state is passed through unchanged.
 */
@Composable
private fun PlaybackSurface(
    scope: CoroutineScope,
    status: MutableState<String>,
    seek: MutableState<Float?>,
    duration: MutableState<Long>,
    position: MutableState<Long>,
    player: MutableState<NativePlayer?>,
    togglePlayback: () -> Unit,
    managed: Boolean,
    service: PlaybackService,
    paused: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    volume: MutableState<Int>,
    audibleVolume: MutableState<Int>,
    audioMenu: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    tracks: MutableState<List<VideoTrack>>,
    audioId: MutableState<Int>,
    subtitleId: MutableState<Int>,
    selectedSubtitle: MutableState<Subtitle?>,
    manualSubtitle: MutableState<Boolean>,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    subtitles: MutableState<List<Subtitle>>,
    offset: MutableState<Long>,
    presentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String>,
    styled: StyledSubtitles,
    subtitleSettings: MutableState<Boolean>,
    reportDialog: MutableState<Boolean>,
    ignoreDialog: MutableState<Boolean>,
) {
    // Same dark colour as the top bar behind the controls.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF10151C)) {
        PlaybackControls(
            scope,
            status,
            seek,
            duration,
            position,
            player,
            togglePlayback,
            managed,
            service,
            paused,
            ended,
            volume,
            audibleVolume,
            audioMenu,
            subtitleMenu,
            tracks,
            audioId,
            subtitleId,
            selectedSubtitle,
            manualSubtitle,
            subtitleRecords,
            subtitles,
            offset,
            presentation,
            subtitleMessage,
            styled,
            subtitleSettings,
            reportDialog,
            ignoreDialog
        )
    }
}

// On-screen controls of the playback window: the seek bar, the play/pause button,
// the volume controls, the audio and subtitle menus and the time readout.
@Composable
private fun PlaybackControls(
    scope: CoroutineScope,
    status: MutableState<String>,
    seek: MutableState<Float?>,
    duration: MutableState<Long>,
    position: MutableState<Long>,
    player: MutableState<NativePlayer?>,
    togglePlayback: () -> Unit,
    managed: Boolean,
    service: PlaybackService,
    paused: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    volume: MutableState<Int>,
    audibleVolume: MutableState<Int>,
    audioMenu: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    tracks: MutableState<List<VideoTrack>>,
    audioId: MutableState<Int>,
    subtitleId: MutableState<Int>,
    selectedSubtitle: MutableState<Subtitle?>,
    manualSubtitle: MutableState<Boolean>,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    subtitles: MutableState<List<Subtitle>>,
    offset: MutableState<Long>,
    presentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String>,
    styled: StyledSubtitles,
    subtitleSettings: MutableState<Boolean>,
    reportDialog: MutableState<Boolean>,
    ignoreDialog: MutableState<Boolean>,
) {
    /* Playback controls */
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Start-up status shows above the seek bar until the reveal clears it.
        if (status.value.isNotBlank()) {
            Text(
                status.value,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // Example: position 30 000 ms of 120 000 ms puts the thumb at 0.25; during a drag the
        // dragged fraction is shown instead. With no duration the bar sits at 0 and is disabled.
        Slider(
            value = seek.value ?: if (duration.value > 0) position.value.toFloat() / duration.value else 0f,
            onValueChange = { onSeekChanged(seek, it) },
            modifier = Modifier.focusRing(),
            enabled = duration.value > 0,
            onValueChangeFinished = { onSeekFinished(scope, seek, duration, player) }
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled until a player exists.
            OutlinedIconButton(
                onClick = togglePlayback,
                enabled = player.value != null
            ) {
                // A finished video shows play, which replays it from the start.
                PauseIcon(paused, ended)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Muting sets 0; unmuting restores the last audible volume, which changeVolume
                // leaves alone while the volume is 0.
                IconButton(
                    onClick = {
                        changeVolume(
                            volume,
                            audibleVolume,
                            if (volume.value == 0) audibleVolume.value else 0
                        )
                    },
                    Modifier.focusRing(),
                    enabled = player.value != null
                ) {
                    VolumeIcon(volume)
                }
                // The value is a percentage from 0 to 100; each change goes through changeVolume.
                Slider(
                    value = volume.value.toFloat(),
                    onValueChange = { onVolumeChanged(volume, audibleVolume, it) },
                    modifier = Modifier.focusRing().width(100.dp)
                        .semantics(mergeDescendants = false) {
                            setVolumeDescription(this)
                        },
                    enabled = player.value != null,
                    valueRange = 0f..100f
                )
                Text(
                    "${volume.value}%",
                    Modifier.width(44.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Minutes are not wrapped into hours: 3 725 000 ms reads 62:05.
            Text(
                "${position.value / 60_000}:${(position.value / 1_000 % 60).toString().padStart(2, '0')} / " +
                        "${duration.value / 60_000}:" +
                        "${(duration.value / 1_000 % 60).toString().padStart(2, '0')}"
            )
            // Opening either menu closes the other, so at most one is open and the hide timer
            // stays paused.
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = {
                        audioMenu.value = !audioMenu.value
                        subtitleMenu.value = false
                    },
                    Modifier.focusRing()
                ) { Text(PlaybackStrings.audio) }
                DropdownMenu(
                    expanded = audioMenu.value,
                    onDismissRequest = { audioMenu.value = false },
                    Modifier.width(260.dp).heightIn(max = 330.dp)
                ) {
                    AudioTrackItems(tracks, scope, audioId, audioMenu, player, this)
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = {
                        subtitleMenu.value = !subtitleMenu.value
                        audioMenu.value = false
                    },
                    Modifier.focusRing()
                ) { Text(PlaybackStrings.subtitles) }
                DropdownMenu(
                    expanded = subtitleMenu.value,
                    onDismissRequest = { subtitleMenu.value = false },
                    Modifier.width(280.dp).heightIn(max = 330.dp)
                ) {
                    subtitleMenuItems(
                        scope, subtitleId, selectedSubtitle, manualSubtitle, subtitleMenu, player, tracks,
                        subtitleRecords, subtitles, offset, presentation, subtitleMessage, styled,
                        { embeddedFingerprint(tracks, it) },
                        { language, fingerprint -> idealFor(subtitleRecords, language, fingerprint.orEmpty()) },
                    )
                }
            }
            // Opening settings also closes both menus, and the bars hide while the dialog is open.
            OutlinedButton(
                onClick = {
                    subtitleSettings.value = true
                    audioMenu.value = false
                    subtitleMenu.value = false
                },
                Modifier.focusRing()
            ) { AuroraIcon("settings", "Definições das legendas") }
            // Only managed playback offers the problem report.
            if (managed) OutlinedButton(
                onClick = { reportDialog.value = true },
                Modifier.focusRing()
            ) { Text("Comunicar problema") }
            if (service.canIgnore) OutlinedButton(
                onClick = { ignoreDialog.value = true },
                Modifier.focusRing()
            ) { Text("Ignorar este torrent") }
        }
    }
}

// Helpers of the playback window: the seek and volume handlers,
// the play/pause and volume icons, and the audio track menu items.

@Composable
private fun PauseIcon(paused: MutableState<Boolean>, ended: MutableState<Boolean>) = AuroraIcon(
    if (paused.value || ended.value) "play" else "pause",
    if (paused.value || ended.value) "Reproduzir" else "Pausar",
)

/**
 * Zero volume shows the muted icon, and the label then offers to turn the sound back on.
 */
@Composable
private fun VolumeIcon(volume: MutableState<Int>) =
    AuroraIcon(if (volume.value == 0) "muted" else "volume", if (volume.value == 0) "Ativar som" else "Silenciar")

// Holds the slider's fraction while it is being dragged.
internal fun onSeekChanged(seek: MutableState<Float?>, f: Float) { seek.value = f }

// Settles the drag on its final fraction: clears the drag state, then seeks off the UI thread.
internal fun onSeekFinished(
    scope: CoroutineScope,
    seek: MutableState<Float?>,
    duration: MutableState<Long>,
    player: MutableState<NativePlayer?>,
) {
    // Example: fraction 0.25 of 120 000 ms seeks to 30 000 ms; a missing fraction seeks to 0.
    val ms = ((seek.value ?: 0f) * duration.value).toLong()
    // Clearing the fraction at once lets the slider follow the player again and lets health record
    // the seek.
    seek.value = null
    scope.launch(Dispatchers.IO) { seekTo(ms, player) }
}

/**
 * Gives the volume slider its accessible name.
 */
private fun setVolumeDescription(s: SemanticsPropertyReceiver) {
    s.contentDescription = "Volume"
}

/**
 * The float is truncated: 42.9 becomes 42.
 */
internal fun onVolumeChanged(volume: MutableState<Int>, audibleVolume: MutableState<Int>, v: Float) =
    changeVolume(volume, audibleVolume, v.toInt())

/**
 * Lists type 0 tracks only, each with a tick on the one the player reports as current.
 */
@Composable
private fun AudioTrackItems(
    tracks: MutableState<List<VideoTrack>>,
    scope: CoroutineScope,
    audioId: MutableState<Int>,
    audioMenu: MutableState<Boolean>,
    player: MutableState<NativePlayer?>,
    menu: ColumnScope,
) {
    // Track type 0 marks audio tracks.
    tracks.value.filter { it.type == 0 }.forEach { track ->
        DropdownMenuItem(
            text = { TrackLabel(track, audioId) },
            onClick = remember(scope, track) { { onTrackSelected(scope, audioMenu, track, player) } },
        )
    }
}

/**
 * A track without a language is labelled as "und".
 */
@Composable
private fun TrackLabel(track: VideoTrack, audioId: MutableState<Int>) =
    Text((if (track.id == audioId.value) "\u2713 " else "") + subtitleLanguageLabel(track.language ?: "und"))

/**
 * Closes the menu and switches on IO; the tick follows once the polling loop reads the new audio
 * track.
 */
private fun onTrackSelected(
    scope: CoroutineScope,
    audioMenu: MutableState<Boolean>,
    track: VideoTrack,
    player: MutableState<NativePlayer?>,
) {
    audioMenu.value = false
    scope.launch(Dispatchers.IO) { AudioTrackSelection(track, player).run() }
}

@Composable
private fun SubtitleItemLabel(sub: Subtitle, selectedSubtitle: MutableState<Subtitle?>) {
    // A check mark goes only on the item equal to the current selection. == uses Subtitle's
    // equals, so an equal but separate instance is also marked.
    // The format follows the label, named from the file's MIME type.
    Text((if (selectedSubtitle.value == sub) "✓ " else "") + subtitleLabel(sub) + " externa ${when (subtitleMimeType(sub)) {
        "text/x-ssa" -> "ASS"
        "text/vtt" -> "VTT"
        else -> "SRT"
    }}")
}

/**
 * A manual choice stops the automatic subtitle pick for the rest of this mount.
 */
private fun onEmbeddedSubtitleChosen(
    track: VideoTrack,
    manualSubtitle: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    tracks: MutableState<List<VideoTrack>>,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    selectedSubtitle: MutableState<Subtitle?>,
    subtitleId: MutableState<Int>,
    offset: MutableState<Long>,
    player: MutableState<NativePlayer?>,
    presentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String>
) {
    manualSubtitle.value = true
    subtitleMenu.value = false
    selectEmbedded(
        scope, tracks, subtitleRecords, selectedSubtitle, subtitleId,
        offset, player, presentation, subtitleMessage, track
    )
}

/**
 * A manual choice stops the automatic subtitle pick for the rest of this mount.
 */
private fun onExternalSubtitleChosen(
    sub: Subtitle,
    manualSubtitle: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    styled: StyledSubtitles,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    player: MutableState<NativePlayer?>,
    selectedSubtitle: MutableState<Subtitle?>,
    presentation: MutableState<SubtitlePresentation>,
    offset: MutableState<Long>,
    subtitleMessage: MutableState<String>
) {
    manualSubtitle.value = true
    subtitleMenu.value = false
    selectExternal(
        scope, styled, subtitleRecords, player, selectedSubtitle,
        presentation, offset, subtitleMessage, sub
    )
}

/**
 * Only the state changes here; the caller reloads an external file, and the effect in
 * PlaybackContent restyles an embedded track.
 */
private fun onPresentationChosen(
    presentation: MutableState<SubtitlePresentation>,
    style: SubtitlePresentation
) {
    presentation.value = style
}

// Stores the new subtitle offset and applies it to the player off the main thread.
private fun onOffsetChanged(
    scope: CoroutineScope,
    offset: MutableState<Long>,
    player: MutableState<NativePlayer?>,
    ms: Long
) {
    // The shown offset changes at once, before the player applies it.
    offset.value = ms
    // The job uses the captured value ms, not offset.value, so a later change cannot alter this
    // load's offset.
    scope.launch(Dispatchers.IO) { delayPlayback(ms, player) }
}

/**
 * Example: 150 stores 100 and -5 stores 0; any result above 0 also becomes the volume that
 * unmuting returns to.
 */
internal fun changeVolume(
    volume: MutableState<Int>,
    audibleVolume: MutableState<Int>,
    value: Int,
) {
    volume.value = value.coerceIn(0, 100)
    if (volume.value > 0) {
        audibleVolume.value = volume.value
    }
}

// Track type 2 marks embedded subtitle tracks; the fingerprint uses the index among those.
internal fun embeddedFingerprint(tracks: MutableState<List<VideoTrack>>, track: VideoTrack): String =
    embeddedSubtitleFingerprint(track.language, tracks.value.filter { it.type == 2 }.indexOf(track))

// Stored preference for the language family, only when it was saved for the same fingerprint.
internal fun idealFor(
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    language: String?,
    fingerprint: String,
): JsonObject? =
    (subtitleRecords.value[subtitleFamily(language ?: "")]?.get("preference") as? JsonObject)
        ?.takeIf { it["fingerprint"]?.jsonPrimitive?.content == fingerprint }

// Saves (or clears, when clear is true) the subtitle recommendation for the selected external
// subtitle or the active embedded subtitle track, then reloads the stored records.
private fun saveRecommendation(
    service: PlaybackService,
    scope: CoroutineScope,
    selectedSubtitle: MutableState<Subtitle?>,
    tracks: MutableState<List<VideoTrack>>,
    subtitleId: MutableState<Int>,
    subtitleBusy: MutableState<Boolean>,
    recommendationsReady: MutableState<Boolean>,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    offset: MutableState<Long>,
    presentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String>,
    clear: Boolean,
) {
    // An external selection wins; the embedded track is looked up only when none is selected.
    val external = selectedSubtitle.value
    val embedded = if (external == null) {
        tracks.value.firstOrNull {
            it.type == 2 && it.id == subtitleId.value
        }
    } else null
    // With nothing selected there is nothing to save or clear.
    if (external == null && embedded == null) return
    // The busy flag allows one save at a time and is cleared in finally.
    if (!service.canRecommendSubtitles || subtitleBusy.value || !recommendationsReady.value) return
    subtitleBusy.value = true
    scope.launch {
        try {
            // The tag is canonicalised, then reduced to its family, which keys the stored records.
            val language = canonicalSubtitleTag(external?.lang ?: embedded!!.language)
            val family = subtitleFamily(language)
            val body = buildJsonObject {
                put("language", family)
                // The stored revision is sent back, defaulting to 0 when this family has no
                // record.
                put("revision", subtitleRecords.value[family]?.get("revision")?.jsonPrimitive?.intOrNull ?: 0)
                // Clearing sends a JSON null preference for the family.
                put("preference", if (clear) JsonNull else buildJsonObject {
                    put("fingerprint", if (external != null) externalSubtitleFingerprint(external) ?: embeddedFingerprint(tracks, embedded!!) else embeddedFingerprint(tracks, embedded!!))
                    put("kind", if (external != null) "external" else "embedded")
                    put("language", language)
                    put("offsetMs", offset.value)
                    put("appearance", buildJsonObject {
                        put("background", presentation.value.background)
                        put("size", presentation.value.size)
                        put("horizontal", presentation.value.horizontal)
                        put("vertical", presentation.value.vertical)
                    })
                })
                // The context describes the external file or the embedded track id with its
                // language.
                put("context", if (external != null) service.subtitleContext(external) else service.embeddedSubtitleContext(embedded!!.id, language))
            }
            // The server's reply replaces the records; a null reply fails through error into the
            // catch with the retry message.
            loadRecommendations(subtitleRecords, service.subtitlePreferences(body) ?: error("session"))
            subtitleMessage.value = if (clear) "Recomendação removida." else "Legenda ideal e ajustes guardados."
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            subtitleMessage.value = "Não foi possível guardar. A recomendação pode ter mudado; reabre o vídeo e tenta novamente."
        } finally {
            subtitleBusy.value = false
        }
    }
}

/**
 * Play/pause handler; it also counts as input for the hide timer.
 */
private fun togglePlayback(
    scope: CoroutineScope,
    lastInteraction: MutableState<Long>,
    ended: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    player: MutableState<NativePlayer?>,
) {
    lastInteraction.value = System.nanoTime()
    // After the end, play restarts from the start instead of toggling pause.
    if (ended.value) {
        paused.value = false
        scope.launch(Dispatchers.IO) { playbackContentRestart(player) }
    } else {
        paused.value = !paused.value
        // The target state is captured before the launch, so a quick second click cannot change
        // what this job sends.
        val target = paused.value
        scope.launch(Dispatchers.IO) { playbackContentPause(target, player) }
    }
}

/**
 * Builds the subtitle menu: an off item, the embedded tracks, then the external files, with ticks
 * on the active choice.
 */
@Composable
private fun ColumnScope.subtitleMenuItems(
    scope: CoroutineScope,
    subtitleId: MutableState<Int>,
    selectedSubtitle: MutableState<Subtitle?>,
    manualSubtitle: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    player: MutableState<NativePlayer?>,
    tracks: MutableState<List<VideoTrack>>,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    externalSubtitles: MutableState<List<Subtitle>>,
    subtitleOffsetMs: MutableState<Long>,
    subtitlePresentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String>,
    styledSubtitles: StyledSubtitles,
    embeddedFingerprint: (VideoTrack) -> String?,
    idealFor: (String?, String?) -> JsonObject?,
) {
    // Ticked when no embedded track is active and no external file is selected.
    DropdownMenuItem(
        text = {
            val active = subtitleId.value == -1 && selectedSubtitle.value == null
            Text((if (active) "✓ " else "") + "Sem legendas")
        },
        onClick = {
            manualSubtitle.value = true
            subtitleMenu.value = false
            selectedSubtitle.value = null
            // Subtitle track -1 hides the external subtitle and every embedded one.
            scope.launch(Dispatchers.IO) { resetSubtitles(player) }
        },
    )
    // Example: family "pt" has a saved fingerprint F. If some embedded track or external file
    // matches F, only the embedded track with F stays listed; if nothing matches F, all "pt"
    // tracks stay.
    tracks.value
        .filter { it.type == 2 }
        // Once the preferred fingerprint of a language family is available, only its track is listed.
        .filter { track ->
            val ideal = (subtitleRecords.value[subtitleFamily(track.language.orEmpty())]
                ?.get("preference") as? JsonObject)
                ?.get("fingerprint")
                ?.jsonPrimitive
                ?.content
            // Checks the embedded tracks and then the external files for the family's saved
            // fingerprint.
            val hasIdentifiedExternal = tracks.value.any {
                it.type == 2 && embeddedFingerprint(it) == ideal
            } || externalSubtitles.value.any {
                externalSubtitleFingerprint(it) == ideal
            }
            !hasIdentifiedExternal || embeddedFingerprint(track) == ideal
        }
        .forEach { track ->
            DropdownMenuItem(
                text = {
                    val active = track.id == subtitleId.value && selectedSubtitle.value == null
                    Text("${if (active) "✓ " else ""}${subtitleLanguageLabel(track.language ?: "und")}")
                },
                onClick = {
                    onEmbeddedSubtitleChosen(
                        track, manualSubtitle, subtitleMenu, scope, tracks, subtitleRecords, selectedSubtitle,
                        subtitleId, subtitleOffsetMs, player, subtitlePresentation, subtitleMessage,
                    )
                },
            )
        }
    // visibleExternal narrows the list first; the filter then drops files whose family has an
    // embedded track with a matching saved preference.
    externalSubtitles.value
        .let { visibleExternal(it, subtitleRecords.value) }
        // External subtitles are hidden for families that already have an embedded track with a known preference.
        .filter { sub ->
            tracks.value.none { track ->
                track.type == 2 &&
                    subtitleFamily(track.language.orEmpty()) == subtitleFamily(sub.lang) &&
                    idealFor(track.language, embeddedFingerprint(track)) != null
            }
        }
        .forEach { sub ->
            DropdownMenuItem(
                text = { SubtitleItemLabel(sub, selectedSubtitle) },
                onClick = {
                    onExternalSubtitleChosen(
                        sub, manualSubtitle, subtitleMenu, scope, styledSubtitles, subtitleRecords, player,
                        selectedSubtitle, subtitlePresentation, subtitleOffsetMs, subtitleMessage,
                    )
                },
            )
        }
}
