/*
 * Tests playback, torrent streaming, downloads and resume end to end with real tools: ffmpeg makes
 * a short clip, a Node seed script shares it as a torrent on loopback, and libVLC plays it. clip
 * writes clip.mp4 into the test directory. seeded starts the seed, reads its first output line as
 * JSON for the info-hash and tracker, runs the block, then stops the seed. torrentChoice turns
 * those into the SourceChoice that the player, downloads and history take. Tests that need a
 * display skip when headless.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import java.awt.Robot
import java.awt.event.InputEvent
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import com.sun.jna.platform.win32.Crypt32Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.protocolJson
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.TorrentRequest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A short clip made for the test: [seconds] of test picture with a tone, as the seed makes it. */
internal fun clip(dir: Path, seconds: Int = 3): Path = dir.resolve("clip.mp4").also { file ->
    val process = ProcessBuilder(
        "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=320x240:rate=25",
        "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:v", "libx264", "-pix_fmt", "yuv420p",
        "-c:a", "aac", "-metadata:s:a:0", "language=por", "-shortest", file.toString(),
    ).inheritIO().start()
    // Waits up to 60 s; check fails if ffmpeg timed out or exited nonzero, and exitValue is only
    // reached after waitFor returned true.
    check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0)
}

class NativeVideoTest {
    @Test
    fun inspectionReadsDurationAndTracks(@TempDir dir: Path) = runBlocking<Unit> {
        val inspection = NativeVideo.inspect(clip(dir).toUri().toString())
        // A 3 s clip, so a range of ±0.5 s is allowed.
        assertTrue(inspection.duration in 2_500L..3_500L, "duration ${inspection.duration}")
        // One track of each type; the one of type 0 carries the por tag that ffmpeg set on the
        // audio stream.
        assertEquals(listOf(0, 1), inspection.tracks.map { it.type }.sorted())
        assertEquals("por", inspection.tracks.single { it.type == 0 }.language)
    }

    @Test
    fun aLoadedSubtitleFileStaysWhenThePresentationChanges(@TempDir dir: Path) = runBlocking<Unit> {
        // A fresh libVLC instance with subtitle render options needs a display, even headless.
        assumeFalse(GraphicsEnvironment.isHeadless())
        // The cue spans 0 to 9 s of a 10 s clip, so it stays active while the test runs.
        val subtitles = Files.writeString(dir.resolve("pt.srt"), "1\n00:00:00,000 --> 00:00:09,000\nOlá\n\n")
        NativePlayer(clip(dir, 10).toUri().toString(), "pt", headless = true).use { player ->
            player.play()
            // Polls every 50 ms until state().first equals 3, failing after 10 s.
            withTimeout(10_000) { while (player.state().first != 3) delay(50) }
            player.subtitleFile(subtitles.toUri().toString())
            // currentSubtitle stays negative until a subtitle track is selected.
            withTimeout(10_000) { while (player.currentSubtitle() < 0) delay(50) }
            // After the presentation changes, the loaded file must still be the selected type-2
            // track.
            player.applySubtitlePresentation(SubtitlePresentation(size = 140))
            withTimeout(10_000) { while (player.tracks().none { it.type == 2 }) delay(50) }
            assertEquals(player.tracks().single { it.type == 2 }.id, player.currentSubtitle())
        }
    }
}

/** A loopback seed of [file] (stubs/seed.cjs): its info-hash and tracker, until [block] ends. */
internal fun <T> seeded(file: Path, block: (hash: String, tracker: String) -> T): T {
    // The script path is relative to the working directory, so the test must run from the module
    // root.
    val seed = ProcessBuilder("node", Path.of("stubs/seed.cjs").toAbsolutePath().toString(), "--file", file.toString())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    try {
        // readLine blocks until the seed prints its first line, a JSON object with infoHash and
        // tracker.
        val seeded = Json.parseToJsonElement(seed.inputStream.bufferedReader().readLine()).jsonObject
        val tracker = seeded.getValue("tracker").jsonPrimitive.content
        assertTrue(tracker.startsWith("http://127.0.0.1:"))
        return block(seeded.getValue("infoHash").jsonPrimitive.content, tracker)
    } finally {
        // Stdin is closed before destroy, and waitFor is capped at 10 s so a stuck seed cannot
        // hang the test.
        seed.outputStream.close()
        seed.destroy()
        seed.waitFor(10, TimeUnit.SECONDS)
    }
}

private val addon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))

private fun torrentChoice(hash: String, tracker: String) =
    SourceChoice(addon, Stream("1080p", infoHash = hash, fileIdx = 0, sources = listOf("tracker:$tracker")), ResolvedSource.Torrent(TorrentRequest(hash, 0, listOf(tracker)), emptyList()))

class DesktopTorrentTest {
    @Test
    fun seededFileReachesStartupMediaAndBridge(@TempDir dir: Path) = runBlocking<Unit> {
        val file = clip(dir)
        seeded(file) { hash, tracker ->
            val torrent = DesktopTorrent(torrentChoice(hash, tracker), "pt", dir.resolve("cache"))
            // A nested runBlocking, because the block passed to seeded is not a suspend function.
            runBlocking {
                try {
                    // prepareStartup fills in media and bridge, both checked as not null below.
                    torrent.prepareStartup()
                    val media = checkNotNull(torrent.media)
                    assertTrue(media.durationMs in 2_500L..3_500L)
                    assertEquals(listOf("por"), media.audio)
                    val bridge = checkNotNull(torrent.bridge)
                    // The range 1000-4999 is inclusive, so 4000 bytes, matching copyOfRange(1000,
                    // 5000) with its exclusive end; a partial answer must be 206.
                    val range = (URL(bridge.url).openConnection() as HttpURLConnection).apply { setRequestProperty("Range", "bytes=1000-4999") }
                    assertEquals(206, range.responseCode)
                    assertArrayEquals(Files.readAllBytes(file).copyOfRange(1000, 5000), range.inputStream.use { it.readBytes() })
                    // Played to the end, then played again once the runtime has closed its idle
                    // connections (after 5 s): the start is read as the first time.
                    val tail = (URL(bridge.url).openConnection() as HttpURLConnection).apply { setRequestProperty("Range", "bytes=5000-") }
                    // An open-ended range from 5000 must return the rest of the file, its size
                    // minus 5000 bytes.
                    assertEquals(Files.size(file) - 5000, tail.inputStream.use { it.readBytes() }.size.toLong())
                    // Six seconds, past the 5 s idle close described above.
                    delay(6_000)
                    // The read timeout makes a stalled replay fail instead of hanging.
                    val replay = (URL(bridge.url).openConnection() as HttpURLConnection).apply { setRequestProperty("Range", "bytes=0-4999"); readTimeout = 10_000 }
                    assertArrayEquals(Files.readAllBytes(file).copyOfRange(0, 5000), replay.inputStream.use { it.readBytes() })
                } finally {
                    // Cancelled and then awaited in finally, so the torrent is cleaned up even
                    // when an assertion fails.
                    torrent.cancel()
                    torrent.awaitCleanup()
                }
            }
        }
    }
}

class DesktopDownloadsTest {
    private val meta = Meta("tt1", "movie", "Filme de teste", originalLanguage = "pt")

    /**
     * Waits up to 90 s for a row with the wanted status or "failed", then asserts the status,
     * using the row's note as the message so a failure shows its reason.
     */
    private fun awaitStatus(downloads: DesktopDownloads, status: String): SavedVideo = runBlocking {
        withTimeout(90_000) {
            // The outer first waits for a list holding such a row; the inner first picks that row.
            downloads.entries.first { rows -> rows.any { it.status == status || it.status == "failed" } }.first { it.status == status || it.status == "failed" }
        }.also { assertEquals(status, it.status, it.note) }
    }

    @Test
    fun torrentDownloadsIntoPlaceAndAnInterruptedOneResumes(@TempDir dir: Path) {
        val file = clip(dir)
        val bytes = Files.readAllBytes(file)
        // SupervisorJob, so one failing child does not cancel the others; the scope is cancelled
        // after the seed stops.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        seeded(file) { hash, tracker ->
            val root = dir.resolve("downloads")
            val downloads = DesktopDownloads(root, scope)
            downloads.enqueue("base", { true }, meta, null, listOf(torrentChoice(hash, tracker)), emptyList())
            val done = awaitStatus(downloads, "complete")
            assertArrayEquals(bytes, Files.readAllBytes(downloads.file(done)))
            assertEquals(bytes.size.toLong(), done.received)
            // The partial identity is hash, file index and size joined by colons.
            assertEquals("$hash:0:${bytes.size}", done.partialIdentity)
            // The index is sealed on disk, so the title does not appear in its bytes.
            assertFalse(String(Files.readAllBytes(root.resolve("index.dpapi")), Charsets.ISO_8859_1).contains("Filme de teste"))

            // As after a restart in the middle of a transfer: half the bytes in video.part.
            val interrupted = done.copy(id = UUID.randomUUID().toString(), status = "downloading", received = 5_000)
            Files.createDirectories(root.resolve(interrupted.id))
            Files.write(root.resolve(interrupted.id).resolve("video.part"), bytes.copyOf(5_000))
            // The index is rewritten to hold only the interrupted row, so the reopened store sees
            // just that one.
            atomicWrite(root.resolve("index.dpapi"), Crypt32Util.cryptProtectData(protocolJson.encodeToString(listOf(interrupted)).toByteArray()))
            val reopened = DesktopDownloads(root, scope)
            val paused = reopened.entries.value.single()
            // A reopened store lists an unfinished download as paused rather than downloading.
            assertEquals("paused", paused.status)
            reopened.resume(paused) { true }
            val resumed = awaitStatus(reopened, "complete")
            // The resumed file is byte-identical to the clip, so the transfer continued from the
            // partial data to the end.
            assertArrayEquals(bytes, Files.readAllBytes(reopened.file(resumed)))
        }
        scope.cancel()
    }
}

class ContinueWatchingWindowTest {
    private val meta = Meta("tt1", "movie", "Filme")

    @Test
    fun aCardOfContinuarAVerOpensAtItsSavedPosition(@TempDir dir: Path) {
        // The video draws into a native window, so this needs a display (xvfb-run where there is none).
        assumeFalse(GraphicsEnvironment.isHeadless())
        // As main sets it: the player's bars are windows of their own.
        System.setProperty("compose.layers.type", "WINDOW")
        var window: ComposeWindow? = null
        try {
            seeded(clip(dir, 10)) { hash, tracker ->
                // Watched up to 5 s of 10 s, from the seeded torrent.
                val history = WatchHistory(dir.resolve("history.dpapi"))
                // Watched up to 5000 ms of a 10000 ms movie with no episode.
                history.record("base", meta, null, 5_000, 10_000)
                history.rememberSource("base", meta, null, torrentChoice(hash, tracker), 0)
                val host = PlaybackHost()
                // Swing components are created on the event dispatch thread.
                SwingUtilities.invokeAndWait {
                    window = ComposeWindow().apply {
                        setSize(800, 600)
                        setContent {
                            // Provides the history, the playback host and the window with a fresh
                            // WindowState.
                            CompositionLocalProvider(LocalHistory provides history, LocalPlaybackHost provides host, LocalPlayerWindow provides (this@apply to WindowState())) {
                                // As the app lays it out: the page, with the player drawn above it.
                                Box(Modifier.fillMaxSize()) {
                                    ContinueWatching("base", Installation(addons = listOf(addon)), MemberClient(testLoopback = true)) {}
                                    // The player content, when there is any, is drawn over the
                                    // page in the same Box.
                                    host.content?.invoke()
                                }
                            }
                        }
                        isVisible = true
                    }
                }
                // The content pane's screen origin turns window offsets into screen coordinates
                // for Robot.
                val origin = window!!.contentPane.locationOnScreen
                val robot = Robot()
                // The pointer comes first: a move over the player brings its bars back.
                fun click(x: Int, y: Int) {
                    robot.mouseMove(origin.x + x, origin.y + y)
                    // A pause after the move, so the bars reappear before the click.
                    Thread.sleep(500)
                    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
                    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                }
                // The player's visible bars: until the first frame the top one covers the video.
                val bars = { window!!.ownedWindows.filter { it.isVisible }.map { it.height } }
                // A click on the card's poster, once the page is drawn.
                await { click(100, 250); bars().any { it > 100 } }
                // Waits until no bar is taller than 100, the sign that the first frame replaced
                // the top cover.
                await { bars().none { it > 100 } }
                // Lets playback run on from the saved position before going back.
                Thread.sleep(2_000)
                // "Back" in the top bar.
                click(40, 36)
                await { history.entries.value.single().position != 5_000L }
                val position = history.entries.value.single().position
                // The recorded position must be past the 5000 ms start.
                assertTrue(position > 5_000, "recorded $position")
            }
        } finally {
            // Disposed on the event dispatch thread, and the layers property cleared so it does
            // not reach later tests.
            SwingUtilities.invokeAndWait { window?.dispose() }
            System.clearProperty("compose.layers.type")
        }
    }
}
