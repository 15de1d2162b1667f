/*
 * Tests the playback window's helper functions directly, mostly on Compose MutableState values
 * created without a composition. The areas covered are subtitle ranking and recommendation
 * records, the teardown that saves the watch position, retry with excluded sources, the volume,
 * mute and seek controls, and source sampling. Sampling reports a trial result to the member
 * service and rejects a source that waits past its budget. The server-backed test runs a loopback
 * HttpServer that records each request's path and body and answers with fixed JSON.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.Collections
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.Video
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.SourceWaitBudget
import org.example.aurora.player.StablePlaybackEvidence
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.TorrentRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SubtitleMenuTest {
    /**
     * Four external rows: English, pob, plain Portuguese and pt-PT.
     */
    private val en = Subtitle("1", "https://subs.example/en.srt", "eng")
    private val brazil = Subtitle("2", "https://subs.example/br.srt", "pob")
    private val plain = Subtitle("3", "https://subs.example/pt.srt", "por")
    private val portugal = Subtitle("4", "https://subs.example/pt-pt.vtt", "pt-PT")

    @Test
    fun theRecommendedSubtitleIsChosenAndHidesItsAlternatives() {
        val rows = listOf(en, brazil, plain, portugal)
        // Without a recommendation European Portuguese ranks first and every row is offered.
        assertEquals(portugal, preferredExternal(rows, emptyMap()))
        assertEquals(rows, visibleExternal(rows, emptyMap()))
        // With only the English row, no external subtitle is preferred.
        assertNull(preferredExternal(listOf(en), emptyMap()))

        val records = mutableStateOf(emptyMap<String, JsonObject>())
        // The pt record recommends the brazil row by its fingerprint and also carries an offset
        // and an appearance.
        loadRecommendations(records, Json.parseToJsonElement("""{"preferences":[{"language":"pt","revision":2,
            "preference":{"fingerprint":"${externalSubtitleFingerprint(brazil)}","offsetMs":1500,
            "appearance":{"background":true,"size":400,"vertical":3}}}]}""").jsonObject)
        assertEquals(brazil, preferredExternal(rows, records.value))
        // The chosen row hides the other Portuguese rows, plain and pt-PT, while the English row
        // stays.
        assertEquals(listOf(en, brazil), visibleExternal(rows, records.value))
        // When the recommended file is not among the rows, its language keeps all of them.
        assertEquals(listOf(en, plain), visibleExternal(listOf(en, plain), records.value))
        // The saved appearance comes back bounded: size 400 is cut to 180.
        assertEquals(
            SubtitlePresentation(background = true, size = 180, vertical = 3),
            presentationFrom(records.value.getValue("pt")["preference"] as JsonObject),
        )

        // An embedded track is recommended by its fingerprint among the subtitle tracks.
        val tracks = mutableStateOf(listOf(VideoTrack(1, 0, "por"), VideoTrack(2, 2, "eng"), VideoTrack(3, 2, "por")))
        // Replaces the pt record with one that fingerprints tracks.value[2]; it has an offset but
        // no appearance.
        loadRecommendations(records, Json.parseToJsonElement("""{"preferences":[{"language":"pt",
            "preference":{"fingerprint":"${embeddedFingerprint(tracks, tracks.value[2])}","offsetMs":-500}}]}""").jsonObject)
        // idealFor needs both the language and the fingerprint to match; the offset comes back as
        // the JSON number -500.
        assertEquals("-500", idealFor(records, "por", embeddedFingerprint(tracks, tracks.value[2]))?.get("offsetMs").toString())
        // There is no eng record, so there is no match.
        assertNull(idealFor(records, "eng", embeddedFingerprint(tracks, tracks.value[1])))
        // Same language but a different track's fingerprint, so there is no match.
        assertNull(idealFor(records, "por", embeddedFingerprint(tracks, tracks.value[1])))
        // With only an embedded recommendation the external rows all stay.
        assertEquals(rows, visibleExternal(rows, records.value))
    }
}

class PlaybackTeardownTest {
    private val meta = Meta("tt1", "movie", "Filme")
    private val episode = Meta("tt2", "series", "Série")

    private fun closeWindow(history: WatchHistory, owner: String?, meta: Meta, video: Video?, position: Long) {
        // The duration is fixed at one hour for every close.
        val duration = mutableStateOf(3_600_000L)
        PlaybackTeardown(null, emptyList(), mutableStateOf(null), DisposableEffectScope(), history, owner, meta, video, mutableStateOf(position), duration)
            .dispose()
        // Waits on an empty task queued to NativeTorrent.cleanup after dispose, so history is read
        // only once that queue has reached it.
        NativeTorrent.cleanup.submit {}.get()
    }

    @Test
    fun closingRecordsThePositionForContinueWatching(@TempDir dir: Path) {
        val history = WatchHistory(dir.resolve("history.dpapi"))
        // With no owner, nothing is recorded.
        closeWindow(history, null, meta, null, 95_000)
        assertTrue(history.entries.value.isEmpty())
        closeWindow(history, "base", meta, null, 95_000)
        closeWindow(history, "base", episode, Video("tt2:1:3", season = 1, episode = 3), 600_000)
        // Closing tt1 again updates its entry to 120 000 instead of adding a second one, and that
        // entry moves to the front.
        closeWindow(history, "base", meta, null, 120_000)
        assertEquals(listOf("tt1" to 120_000L, "tt2" to 600_000L), history.entries.value.map { it.meta.id to it.position })
        assertTrue(history.entries.value.all { it.canContinue })
        // A new WatchHistory over the same file reads back the saved position for owner base.
        assertEquals(120_000L, WatchHistory(dir.resolve("history.dpapi")).position("base", meta, null))
    }
}

class PlaybackRetryTest {
    private val addon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))
    private fun direct(name: String) = SourceChoice(addon, Stream(name), ResolvedSource.Direct("https://cdn.example/$name.mp4", emptyList()))

    @Test
    fun aFailedManagedSourceIsExcludedAndRetriedFromWhereItStopped() {
        val (first, second, third) = listOf(direct("a"), direct("b"), direct("c"))
        val candidates = listOf(first, second, third)
        val attempt = mutableStateOf(0)
        val excluded = mutableStateOf(emptySet<SourceChoice>())
        val resume = mutableStateOf<Long?>(null)
        // Nothing happens when the first flag is false or no failed source is given, and attempt
        // stays at 0.
        assertFalse(retryWithout(false, candidates, attempt, excluded, resume, first, 61_000))
        assertFalse(retryWithout(true, candidates, attempt, excluded, resume, null, 61_000))
        assertEquals(0, attempt.value)

        // The failed source is excluded, its position becomes the resume point and attempt counts
        // up.
        assertTrue(retryWithout(true, candidates, attempt, excluded, resume, first, 61_000))
        assertEquals(setOf(first), excluded.value)
        assertEquals(61_000L, resume.value)
        assertEquals(1, attempt.value)
        // second is excluded as well, and the resume point moves to 70 000.
        assertTrue(retryWithout(true, candidates, attempt, excluded, resume, second, 70_000))
        // The last source left is never excluded.
        assertFalse(retryWithout(true, candidates, attempt, excluded, resume, third, 80_000))
        assertEquals(setOf(first, second), excluded.value)
        // The refused retry leaves the resume point at 70 000.
        assertEquals(70_000L, resume.value)

        // After four retries the window stops remounting.
        val tried = mutableStateOf(4)
        // With attempt already at 4 there is no retry, even with a fresh exclusion set.
        assertFalse(retryWithout(true, candidates, tried, mutableStateOf(emptySet()), mutableStateOf(null), first, 1_000))
    }
}

class PlaybackControlsTest {
    @Test
    fun volumeIsClampedMuteRestoresItAndASeekSettlesItsDrag() = runBlocking<Unit> {
        val volume = mutableStateOf(100)
        val audible = mutableStateOf(100)
        // A fractional level is truncated to a whole percent: 42.9 becomes 42, for both the level
        // and the last audible one.
        onVolumeChanged(volume, audible, 42.9f)
        assertEquals(42 to 42, volume.value to audible.value)
        // Values above 100 are clamped to 100.
        changeVolume(volume, audible, 150)
        assertEquals(100 to 100, volume.value to audible.value)
        changeVolume(volume, audible, 35)
        // The mute button asks for 0, and then for the last audible level.
        changeVolume(volume, audible, if (volume.value == 0) audible.value else 0)
        // Muting keeps 35 as the audible level to return to.
        assertEquals(0 to 35, volume.value to audible.value)
        // A negative value clamps to 0 and leaves the audible level untouched.
        changeVolume(volume, audible, -5)
        assertEquals(0 to 35, volume.value to audible.value)
        changeVolume(volume, audible, if (volume.value == 0) audible.value else 0)
        // Unmuting restores 35.
        assertEquals(35 to 35, volume.value to audible.value)

        // The dragged fraction holds the slider until the drag ends; without a player nothing is sought.
        val seek = mutableStateOf<Float?>(null)
        onSeekChanged(seek, 0.25f)
        assertEquals(0.25f, seek.value)
        onSeekFinished(this, seek, mutableStateOf(120_000L), mutableStateOf(null))
        assertNull(seek.value)
    }
}

class PlaybackSourceSampleTest {
    private val meta = Meta("tt1", "movie", "Filme")
    private val addon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))
    private fun torrent(hash: String) =
        SourceChoice(addon, Stream("1080p"), ResolvedSource.Torrent(TorrentRequest(hash, 0, listOf("http://127.0.0.1:6969/announce")), emptyList()))

    @Test
    fun theTrialSendsTheEvidencesFirstOutcomeOnce() = runBlocking<Unit> {
        val received = Collections.synchronizedList(mutableListOf<String>())
        // Records "path body" for every v1 request, answers login, profiles and source-trials with
        // fixed JSON, and answers anything else with ok.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/aurora/service/v1/") { exchange ->
                val path = exchange.requestURI.path.removePrefix("/aurora/service/")
                received += "$path ${exchange.requestBody.readBytes().decodeToString()}"
                val body = when (path) {
                    "v1/login" -> """{"token":"AbCdEfGhIjKlMnOpQrStUvWxYz0123456789_-abcde","user":{"id":"m1","username":"ana","role":"user","active":true}}"""
                    "v1/profiles" -> """{"profiles":[]}"""
                    "v1/source-trials" -> """{"id":"t1"}"""
                    else -> """{"ok":true}"""
                }.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val member = MemberClient("http://127.0.0.1:${server.address.port}/aurora/service/manifest.json".toHttpUrl(), testLoopback = true)
            // Logs in through the server's fixed v1/login answer.
            member.authenticate("ana", "segredo", "device-1", register = false)
            val service = PlaybackService(member, meta, null, true)
            service.source = torrent("0123456789abcdef0123456789abcdef01234567")
            service.file = arrayOf("0", "clip.mp4", "1000")
            // startTrial posts to v1/source-trials, whose answer gives the id t1 that the result
            // path below carries.
            startTrial(service)
            val evidence = StablePlaybackEvidence()
            // Buffering for 10 s makes the trial slow; the samples after it send nothing more.
            coroutineScope {
                // Samples from 0 to 12 s with the same buffering state and startMs 2500; the slow
                // outcome is sent once, and later samples add nothing.
                for (now in listOf(0L, 5_000L, 10_000L, 11_000L, 12_000L))
                    sampleSource(service, evidence, SourceWaitBudget(), now, 2, 0.0, 2_500, false, null, 0)
            }
            val results = received.filter { it.startsWith("v1/source-trials/") }
            assertEquals(1, results.size)
            // The result goes to the trial's own path, with outcome slow and the startMs value
            // that was passed in.
            assertTrue(results.single().startsWith("v1/source-trials/t1 ") && "\"outcome\":\"slow\"" in results.single() && "\"startMs\":2500" in results.single())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aSourceThatWaitsPastItsBudgetIsReplacedByTheNextCandidate() = runBlocking<Unit> {
        val (first, second) = listOf(torrent("1".repeat(40)), torrent("2".repeat(40)))
        val service = PlaybackService(MemberClient(testLoopback = true), meta, null, true)
        val evidence = StablePlaybackEvidence()
        val budget = SourceWaitBudget()
        // The state-3 sample at time 0 records that the source has played.
        sampleSource(service, evidence, budget, 0, 3, 0.0, 0, true, null, 0)
        // After playing, a source with alternatives that buffers 10 s without progress has had its time.
        sampleSource(service, evidence, budget, 1_000, 2, 0.0, 0, true, null, 0)
        // From 1 000 to 10 999 is 9 999 ms of buffering, which is still within the budget.
        sampleSource(service, evidence, budget, 10_999, 2, 0.0, 0, true, null, 0)
        // At 11 000 the wait reaches 10 000 ms and the source is rejected.
        assertThrows(StartupRejected::class.java) { sampleSource(service, evidence, budget, 11_000, 2, 0.0, 0, true, null, 0) }
        val attempt = mutableStateOf(0)
        val excluded = mutableStateOf(emptySet<SourceChoice>())
        // The rejected source is then excluded, and only the other candidate is left.
        assertTrue(retryWithout(true, listOf(first, second), attempt, excluded, mutableStateOf(null), first, 30_000))
        assertEquals(listOf(second), listOf(first, second).filterNot { it in excluded.value })
    }
}
