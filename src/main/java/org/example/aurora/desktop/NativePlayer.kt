/*
 * Wraps one libvlc media player for a URL, setting start time, subtitles off, start paused and
 * headless dummy outputs as media options before the player is created. Startup follows a fixed
 * order: attach a canvas unless headless, then inspectPrepared plays silently and polls until
 * state and tracks are ready, then startSelectedPlayback and correctHiddenAdvance finish the
 * handoff, with StartupTrace recording each step. A subtitle style change rebuilds instance, media
 * and player, and leaves a Restore that state() applies once the new player reaches state 3.
 * Mutable fields are guarded by the object's monitor, and retire hands close to a daemon pool.
 */
package org.example.aurora.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Canvas
import java.io.Closeable
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.canonicalAudioLanguage

/**
 * url and language are kept so that replacement players can be built from the same source;
 * subtitlesOff and startPaused only shape the first media.
 */
internal class NativePlayer(
    private val url: String,
    private val language: String?,
    private val headless: Boolean = false,
    private val startPositionMs: Long = 0,
    subtitlesOff: Boolean = false,
    val startPaused: Boolean = false,
) : Closeable {
    /**
     * Taken from a shared counter, so each instance in the process gets a distinct increasing id
     * starting at 1; it is only used in trace lines.
     */
    internal val startupId = ids.incrementAndGet()
    private val createdAt = System.nanoTime()

    private val api = NativeVideo.api
    private var media: Pointer
    private var player: Pointer
    /**
     * Null while the player runs on the shared NativeVideo instance; set when subtitlePresentation
     * creates a dedicated instance, which the next rebuild or close releases.
     */
    private var ownInstance: Pointer? = null
    /**
     * Remembered so that a rebuilt player draws into the same window.
     */
    private var windowHandle: Pointer? = null
    /**
     * A request equal to the last bounded style returns early, so repeating a style never
     * rebuilds.
     */
    private var appliedPresentation = SubtitlePresentation()
    private var closed = false
    /**
     * Retired blocks most commands but, unlike closed, keeps the native handles alive until the
     * disposal thread runs close.
     */
    private var retired = false
    private val preferredLanguage = canonicalAudioLanguage(language)
    /**
     * Set by an explicit audio choice, by a restore, or by the language match in state(); after
     * that, state() stops choosing by language.
     */
    private var audioChosen = false
    /**
     * One-shot startup flag: beginPreparedInspection runs only once, and startSelectedPlayback and
     * correctHiddenAdvance branch on it.
     */
    private var preparedInspectionStarted = false
    private var selectedPlaybackStarted = false
    private var startupPlayCalls = 0
    private var coverWasHidden = false
    /**
     * correctHiddenAdvance decides once; these two fields cache that decision and its result.
     */
    private var selectedPositionChecked = false
    private var selectedPositionReset = false
    private var selectionSeekCalls = 0
    init {
        media = NativeVideo.media(url, language)
        if (deferMatroskaCues(url, startPositionMs)) api.libvlc_media_add_option(media, ":mkv-defer-cues")
        if (subtitlesOff) {
            api.libvlc_media_add_option(media, ":sub-track=-1")
            api.libvlc_media_add_option(media, ":sub-language=none")
        }
        if (startPositionMs > 0) {
            // Seconds with a fraction: 1500 ms becomes ":start-time=1.5". At 0 no option is added.
            api.libvlc_media_add_option(media, ":start-time=${startPositionMs / 1_000.0}")
        }
        if (startPaused) api.libvlc_media_add_option(media, ":start-paused")
        if (headless) {
            api.libvlc_media_add_option(media, ":vout=dummy")
            api.libvlc_media_add_option(media, ":aout=dummy")
        }
        player = api.libvlc_media_player_new_from_media(media) ?: error("player")
    }

    /**
     * Choices captured before a rebuild. choicesApplied marks that state() has pushed them onto
     * the new player, while the record stays until a paused restore has caught up.
     */
    private data class Restore(
        val audio: Int,
        val subtitle: Int,
        val delay: Long,
        val volume: Int,
        val paused: Boolean,
        val position: Long,
        val choicesApplied: Boolean = false,
    )

    private var restore: Restore? = null
    private var subtitleDelay = 0L
    // Subtitle files added with subtitleFile, added again to each replacement player.
    private val subtitleFiles = mutableListOf<String>()
    @Synchronized
    fun subtitlePresentation(style: SubtitlePresentation) {
        check(!closed && !retired)
        val s = style.bounded()
        if (s == appliedPresentation) return
        // Clamped so the start-time option below is never negative.
        val time = api.libvlc_media_player_get_time(player).coerceAtLeast(0)
        val saved = Restore(
            currentAudio(),
            currentSubtitle(),
            subtitleDelay,
            currentVolume(),
            api.libvlc_media_player_get_state(player) == 4,
            time,
        )
        val renderOptions = arrayOf(
            "--sub-text-scale=${s.size}",
            "--freetype-background-opacity=${if (s.background) 255 else 0}",
            "--freetype-background-color=0",
            "--sub-margin=${(s.vertical * 30).coerceAtLeast(0)}",
            "--subsdec-align=${if (s.horizontal < 0) 1 else if (s.horizontal > 0) 2 else 0}",
        )
        val options = NativeVideo.options + renderOptions
        val nextInstance = api.libvlc_new(
            options.size,
            options,
        ) ?: error("subtitle_renderer")
        var nextMedia: Pointer? = null
        var nextPlayer: Pointer? = null
        try {
            nextMedia = NativeVideo.media(url, language, nextInstance).also {
                api.libvlc_media_add_option(it, ":start-time=${time / 1_000.0}")
                if (headless) {
                    api.libvlc_media_add_option(it, ":vout=dummy")
                    api.libvlc_media_add_option(it, ":aout=dummy")
                }
            }
            nextPlayer = api.libvlc_media_player_new_from_media(nextMedia) ?: error("subtitle_player")
            // Re-adds every file from subtitleFile. A nonzero result throws, and the catch below
            // frees the new handles.
            subtitleFiles.forEach { check(api.libvlc_media_player_add_slave(nextPlayer, 0, it, 0) == 0) }
            windowHandle?.let { api.libvlc_media_player_set_hwnd(nextPlayer, it) }
        } catch (failure: Throwable) {
            nextPlayer?.let(api::libvlc_media_player_release)
            nextMedia?.let(api::libvlc_media_release)
            api.libvlc_release(nextInstance)
            throw failure
        }
        // The old player is muted before stop so it makes no further sound. Its instance is
        // released only if it was a dedicated one, never the shared one.
        api.libvlc_audio_set_volume(player, 0)
        api.libvlc_media_player_stop(player)
        api.libvlc_media_player_release(player)
        api.libvlc_media_release(media)
        ownInstance?.let(api::libvlc_release)
        media = checkNotNull(nextMedia)
        player = nextPlayer
        ownInstance = nextInstance
        // From here on presentationPending reports true until state() clears the record.
        restore = saved
        appliedPresentation = s
        api.libvlc_audio_set_volume(player, saved.volume.coerceIn(0, 100))
        check(api.libvlc_media_player_play(player) == 0)
    }

    @Synchronized internal fun presentationPending() = restore != null && !closed && !retired

    suspend fun applySubtitlePresentation(style: SubtitlePresentation) =
        withContext(Dispatchers.IO) {
            subtitlePresentation(style)
            withTimeout(15_000) {
                while (presentationPending()) {
                    val status = state().first
                    check(status != 7)
                    kotlinx.coroutines.delay(50)
                }
            }
        }

    @Synchronized
    fun attach(canvas: Canvas) {
        check(!closed)
        windowHandle = Native.getComponentPointer(canvas)
        // The handle is also kept in windowHandle so that rebuilds reuse it.
        api.libvlc_media_player_set_hwnd(player, windowHandle!!)
    }

    /**
     * Starts the silent playback once, then polls preparedInspection every 25 ms for up to 26
     * seconds. StartupRejected and the state errors propagate to the caller. The trace counts
     * tracks by type 0, 1 and 2 as audio, video and subtitle.
     */
    suspend fun inspectPrepared(): VideoInspection = withContext(Dispatchers.IO) {
        beginPreparedInspection()
        withTimeout(26_000) {
            var facts = preparedInspection()
            while (facts == null) {
                kotlinx.coroutines.delay(25)
                facts = preparedInspection()
            }
            val mode = if (startPaused) "paused" else "hidden-running"
            val ms = (System.nanoTime() - createdAt) / 1_000_000
            StartupTrace.event(
                "player_facts_ready",
                "player=$startupId mode=$mode sinceCreatedMs=$ms " +
                    "durationMs=${facts.duration} audioTracks=${facts.tracks.count { it.type == 0 }} " +
                    "videoTracks=${facts.tracks.count { it.type == 1 }} " +
                    "subtitleTracks=${facts.tracks.count { it.type == 2 }}",
            )
            facts
        }
    }

    @Synchronized private fun beginPreparedInspection() {
        if (closed || retired || preparedInspectionStarted) error("player_not_preparable")
        // A windowed player must have a surface before it first plays.
        if (!headless && windowHandle == null) error("prepared_player_requires_final_surface")
        preparedInspectionStarted = true
        // Keep the hidden startup playback silent.
        api.libvlc_audio_set_volume(player, 0)
        play()
    }

    /**
     * Returns null until ready. Ready means state 4 when startPaused (otherwise 3), a positive
     * duration taken from the player's length or else the media's, and at least one track. States
     * 6 and 7 reject startup. A startPaused player seen in state 3 keeps returning null.
     */
    @Synchronized internal fun preparedInspection(): VideoInspection? {
        if (closed || retired) error("player_closed_during_inspection")
        val current = state()
        if (current.first == 7 || current.first == 6) throw StartupRejected("media_probe_failed")
        if (current.first != if (startPaused) 4 else 3) return null
        val duration = current.third.takeIf { it > 0 } ?: api.libvlc_media_get_duration(media)
        val tracks = NativeVideo.tracks(media)
        return if (duration > 0 && tracks.isNotEmpty()) VideoInspection(duration, tracks) else null
    }

    @Synchronized
    fun play() { check(!closed && !retired); startupPlayCalls++; check(api.libvlc_media_player_play(player) == 0) }

    @Synchronized
    fun startSelectedPlayback() {
        check(!closed && !retired)
        if (selectedPlaybackStarted) return
        selectedPlaybackStarted = true
        // A running prepared player has already received its play command.
        if (!preparedInspectionStarted || startPaused) play()
    }

    @Synchronized fun startupPlayCommandCount() = startupPlayCalls

    /**
     * Seeks a running prepared player back once if it has advanced more than 500 ms past the
     * requested position.
     */
    @Synchronized
    fun correctHiddenAdvance(requestedMs: Long): Boolean {
        check(!closed && !retired)
        // Later calls return the cached answer without checking the position again.
        if (selectedPositionChecked) return selectedPositionReset
        if (!preparedInspectionStarted || startPaused) {
            selectedPositionChecked = true
            return false
        }
        when (api.libvlc_media_player_get_state(player)) {
            6 -> throw StartupRejected("prepared_input_ended")
            7 -> throw StartupRejected("media_probe_failed")
        }
        selectedPositionChecked = true
        val before = api.libvlc_media_player_get_time(player)
        // With requestedMs 10_000, a time of 10_600 mutes and seeks back to 10_000, while 10_400
        // is left alone.
        if (before > requestedMs + 500) {
            api.libvlc_audio_set_volume(player, 0)
            api.libvlc_media_player_set_time(player, requestedMs.coerceAtLeast(0))
            selectionSeekCalls++
            selectedPositionReset = true
            StartupTrace.event(
                "player_hidden_advance_reset",
                "player=$startupId positionMs=$before requestedMs=$requestedMs seekCalls=$selectionSeekCalls",
            )
        }
        return selectedPositionReset
    }

    @Synchronized fun selectionSeekCommandCount() = selectionSeekCalls

    /**
     * Not synchronized itself; state() and startupPlayCommandCount lock separately. With
     * startPositionMs 5000 and position 5800, hiddenAdvanceMs is 800, and it never goes below 0.
     */
    fun markAdopted() {
        val position = state().second
        StartupTrace.event(
            "player_adopted",
            "player=$startupId mode=${if (startPaused) "paused" else "hidden-running"} " +
                "sinceCreatedMs=${(System.nanoTime() - createdAt) / 1_000_000} positionMs=$position " +
                "hiddenAdvanceMs=${(position - startPositionMs).coerceAtLeast(0)} " +
                "startupPlayCalls=${startupPlayCommandCount()}",
        )
    }

    fun markCoverHidden(positionMs: Long) {
        // The check and set happen under the lock so only the first call traces; the event itself
        // is emitted outside the lock.
        synchronized(this) { if (coverWasHidden) return; coverWasHidden = true }
        StartupTrace.event(
            "player_cover_hidden",
            "player=$startupId sinceCreatedMs=${(System.nanoTime() - createdAt) / 1_000_000} " +
                "positionMs=$positionMs hiddenAdvanceMs=${(positionMs - startPositionMs).coerceAtLeast(0)} " +
                "startupPlayCalls=${startupPlayCommandCount()}",
        )
    }

    @Synchronized
    fun restart() {
        check(!closed && !retired)
        reopenAt(0)
    }

    // Stops and plays the media again from startMs (a start-time option replaces any earlier one).
    private fun reopenAt(startMs: Long) {
        api.libvlc_media_player_stop(player)
        // The option goes on the current media, so it is reused if the player is rebuilt later.
        api.libvlc_media_add_option(media, ":start-time=${startMs / 1_000.0}")
        check(api.libvlc_media_player_play(player) == 0)
    }
    @Synchronized fun pause(value: Boolean) { if (!closed && !retired) api.libvlc_media_player_set_pause(player, if (value) 1 else 0) }
    /**
     * Unlike the other setters, seeking is still allowed on a retired player until it closes. An
     * ended input takes no new time, so it is opened again at the position, as restart() does at 0.
     */
    @Synchronized
    fun seek(ms: Long) {
        if (closed) return
        // Negative targets are clamped to 0 on both paths.
        if (retired || api.libvlc_media_player_get_state(player) != 6) api.libvlc_media_player_set_time(player, ms.coerceAtLeast(0))
        else reopenAt(ms.coerceAtLeast(0))
    }
    @Synchronized fun volume(value: Int) { if (!closed && !retired) api.libvlc_audio_set_volume(player, value.coerceIn(0, 100)) }
    @Synchronized fun currentVolume() = if (closed) 0 else api.libvlc_audio_get_volume(player)

    @Synchronized
    fun retire() {
        if (closed || retired) return
        retired = true
        api.libvlc_audio_set_volume(player, 0)
        api.libvlc_media_player_set_pause(player, 1)
        // Release the native resources off the calling thread.
        disposal.execute { close() }
    }
    /**
     * Marking the choice keeps the language match in state() from overriding it.
     */
    @Synchronized fun audio(id: Int) { if (!closed) { api.libvlc_audio_set_track(player, id); audioChosen = true } }
    @Synchronized fun currentAudio() = if (closed) -1 else api.libvlc_audio_get_track(player)
    @Synchronized fun subtitle(id: Int) { if (!closed) api.libvlc_video_set_spu(player, id) }
    @Synchronized fun currentSubtitle() = if (closed) -1 else api.libvlc_video_get_spu(player)
    @Synchronized
    fun snapshot(): ByteArray? {
        if (closed || retired) return null
        val output = Files.createTempFile("aurora-player-menu-", ".png")
        return try {
            if (api.libvlc_video_take_snapshot(player, 0, output.toString(), 960, 0) != 0) return null
            Files.readAllBytes(output).takeIf { it.isNotEmpty() }
        } finally { Files.deleteIfExists(output) }
    }
    /**
     * Clamped to plus or minus 600_000 ms and stored even when closed, so a rebuild's Restore
     * carries it. The native call takes microseconds, so 250 ms becomes 250_000.
     */
    @Synchronized fun delay(ms: Long) { subtitleDelay = ms.coerceIn(-600_000, 600_000); if (!closed) api.libvlc_video_set_spu_delay(player, subtitleDelay * 1_000) }
    @Synchronized
    fun subtitleFile(uri: String) {
        // The uri is recorded only after the add succeeds, so rebuilds re-add only the files that
        // were accepted.
        if (!closed) { check(api.libvlc_media_player_add_slave(player, 0, uri, 1) == 0); subtitleFiles += uri }
    }
    /**
     * Returns status, time and length, or 5, 0, 0 once closed. Polling it also does deferred work:
     * it applies a pending Restore at state 3 and makes the one-time language-based audio choice.
     */
    @Synchronized fun state(): Triple<Int, Long, Long> {
        if (closed) return Triple(5, 0, 0)
        val status = api.libvlc_media_player_get_state(player)
        restore?.let { saved ->
            if (status == 3) {
                if (!saved.choicesApplied) {
                    api.libvlc_audio_set_track(player, saved.audio); audioChosen = true
                    api.libvlc_video_set_spu(player, saved.subtitle)
                    api.libvlc_video_set_spu_delay(player, saved.delay * 1_000)
                    api.libvlc_audio_set_volume(player, saved.volume.coerceIn(0, 100))
                    restore = saved.copy(choicesApplied = true)
                }
                // A paused restore is finished once playback has reached the saved position.
                if (!saved.paused || api.libvlc_media_player_get_time(player) >= saved.position + 250) {
                    if (saved.paused) api.libvlc_media_player_set_pause(player, 1)
                    restore = null
                }
            }
        }
        // Once audio tracks are known, pick the one matching the preferred language.
        if (!audioChosen && (status == 3 || startPaused && status == 4)) {
            val audio = NativeVideo.tracks(media).filter { it.type == 0 }
            if (audio.isNotEmpty()) {
                preferredLanguage?.let { language ->
                    audio.firstOrNull { canonicalAudioLanguage(it.language) == language }
                        ?.let { api.libvlc_audio_set_track(player, it.id) }
                }
                // Set even when no track matches or no language is preferred, so the default track
                // stays and no retry happens.
                audioChosen = true
            }
        }
        return Triple(status, api.libvlc_media_player_get_time(player), api.libvlc_media_player_get_length(player))
    }
    @Synchronized fun tracks(): List<VideoTrack> = if (closed) emptyList() else NativeVideo.tracks(media)
    @Synchronized
    fun diagnostics(): Map<String, Number> {
        if (closed) return emptyMap()
        val stats = VlcStats()
        // A zero result means the stats call failed, so no numbers are reported.
        if (api.libvlc_media_get_stats(media, stats) == 0) return emptyMap()
        return mapOf(
            "decodedFrames" to stats.decodedVideo,
            "displayedFrames" to stats.displayed,
            "lostFrames" to stats.lostVideo,
            "lostAudioBuffers" to stats.lostAudio,
            "corruptedBlocks" to stats.corrupted,
            "discontinuities" to stats.discontinuities,
        )
    }
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        api.libvlc_media_player_stop(player)
        api.libvlc_media_player_release(player)
        api.libvlc_media_release(media)
        ownInstance?.let(api::libvlc_release)
        ownInstance = null
    }

    companion object {
        // Daemon threads, so pending disposal never keeps the process alive.
        private val disposal = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "aurora-player-disposal").apply { isDaemon = true }
        }

        /**
         * Shared by all instances, so startupId is unique across players.
         */
        private val ids = AtomicLong()
    }
}
