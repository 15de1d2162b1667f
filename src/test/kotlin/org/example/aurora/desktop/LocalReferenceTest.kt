/*
 * Exercises the local reference test mode from end to end. A JSON file named by the
 * aurora.local.reference system property turns on a banner, picks a startup mode and supplies the
 * torrent hash. The helpers at the top write that file, build the launch the banner's button
 * makes, and run a LocalReferenceSession until its first frame before reading back the events it
 * logged to application.jsonl. The tests cover the mode rule, the startup plan and the media it
 * remembers, full runs in the aurora and streaming modes against the torrent and tracker that
 * seeded provides, and the one-time consumption of a stremio direct test.
 */
package org.example.aurora.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Stream
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.StartupMedia
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.TorrentRequest
import org.example.aurora.player.VerifiedStartupMediaCache
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * This is the only hash the stremio mode accepts, and only with file 0; any other hash or file
 * index in that mode fails as direct_test_source_mismatch.
 */
private const val PINNED = "9d86667f49f42712909c2888d346b37a17c44191"

/**
 * A minimal add-on for building SourceChoice values; its manifest lists only the movie type.
 */
private val referenceAddon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))

/** Writes [config] as the file named by -Daurora.local.reference and returns it as read from there. */
private fun configure(dir: Path, config: JsonObject): LocalReferenceConfig {
    val file = Files.writeString(dir.resolve("reference.json"), config.toString())
    System.setProperty("aurora.local.reference", file.toString())
    // checkNotNull fails the test at once if the config just written is not accepted.
    return checkNotNull(LocalReferenceConfig.configured())
}

/** The launch the banner's button makes for the config's torrent, file 0. */
private fun launchFor(config: LocalReferenceConfig): LocalReferenceLaunch {
    // The title is only display text; infoHash and fileIdx 0 are what TorrentRequest.from turns
    // into the request, and checkNotNull fails the test if it yields none.
    val stream = Stream(title = "1080p · comparação", infoHash = config.value("hash"), fileIdx = 0)
    return LocalReferenceLaunch(SourceChoice(referenceAddon, stream, ResolvedSource.Torrent(checkNotNull(TorrentRequest.from(stream)), emptyList())))
}

/** Starts [session] and stops it once the player shows its first frame; the events it logged, by name. */
private fun runUntilFirstFrame(session: LocalReferenceSession, original: String?, shown: MutableList<String>): List<JsonObject> = runBlocking {
    try {
        // start runs on Dispatchers.Default so that this runBlocking thread stays free to poll;
        // the trailing callback records each time the surface is shown, and the tests assert that
        // it happens exactly once.
        val run = launch(Dispatchers.Default) { session.start({ "1" }, original, {}) { shown += "surface" } }
        // Polls every 100 ms; after 60 s withTimeout throws, and the finally block still closes
        // the session.
        withTimeout(60_000) { while (session.firstFrameMs == null) delay(100) }
        // start keeps running once playback begins, so it is cancelled and awaited before close.
        run.cancelAndJoin()
    } finally {
        session.close()
    }
    // The log is read after close, so it ends with the closed event; each line parses as one JSON
    // object.
    Files.readAllLines(session.directory.resolve("application.jsonl")).map { Json.parseToJsonElement(it).jsonObject }
}

/**
 * single throws unless exactly one event has that name, so every lookup also checks that the event
 * was logged only once.
 */
private fun List<JsonObject>.named(name: String) = single { it.getValue("event").jsonPrimitive.content == name }

class LocalReferenceTest {
    @AfterEach
    fun clearProperty() {
        // configure sets a JVM-wide property; clearing it keeps later tests from seeing a config.
        System.clearProperty("aurora.local.reference")
    }

    @Test
    fun bannerAppearsOnlyWithTheProperty(@TempDir dir: Path) {
        fun texts(): List<String> {
            // A fresh scene on each call, with no add-ons installed, which is why the banner asks
            // for one to be activated.
            val scene = ImageComposeScene(900, 200) { LocalReferenceEntry(Installation(addons = emptyList()), MemberClient()) }
            try {
                // The second frame shows what the entry's effect set after the first.
                scene.render()
                scene.render()
                return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                    .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
            } finally {
                scene.close()
            }
        }
        assertEquals(emptyList<String>(), texts())
        // Once the property points at a valid file, the entry shows the title, the add-on hint and
        // the test button, in that order.
        configure(dir, buildJsonObject { put("hash", "a".repeat(40)); put("startupMode", "aurora") })
        assertEquals(listOf("TESTE LOCAL — AURORA", "Ativa um add-on para continuar.", "Testar torrent do Stremio"), texts())
        // A file that is not a JSON object counts as no property.
        Files.writeString(dir.resolve("reference.json"), "[]")
        // The property is still set and only the file's content changed; the new scene reads the
        // file again.
        assertEquals(emptyList<String>(), texts())
    }

    @Test
    fun modeRuleStartsDirectlyOnlyForItsOwnSources() {
        val hash = "b".repeat(40)
        // No mode means no direct start, and the aurora mode never starts directly, even with the
        // pinned hash.
        assertFalse(localReferenceDirectMode(null, hash, 0))
        assertFalse(localReferenceDirectMode("aurora", PINNED, 0))
        // Streaming accepts any lowercase 40-character hash with a file index up to 2000.
        assertTrue(localReferenceDirectMode("streaming", hash, 2000))
        assertTrue(localReferenceDirectMode("stremio", PINNED, 0))
        // An uppercase hash, or index 2001, falls outside the rule and fails as invalid_source.
        assertEquals("invalid_source", assertThrows(IllegalArgumentException::class.java) { localReferenceDirectMode("streaming", "B".repeat(40), 0) }.message)
        assertEquals("invalid_source", assertThrows(IllegalArgumentException::class.java) { localReferenceDirectMode("streaming", hash, 2001) }.message)
        // stremio needs exactly the pinned hash at file 0.
        assertEquals("direct_test_source_mismatch", assertThrows(IllegalArgumentException::class.java) { localReferenceDirectMode("stremio", hash, 0) }.message)
        assertEquals("direct_test_source_mismatch", assertThrows(IllegalArgumentException::class.java) { localReferenceDirectMode("stremio", PINNED, 1) }.message)
        // Mode names are matched case-sensitively, and an unknown name is an
        // IllegalStateException, not an IllegalArgumentException.
        assertEquals("unknown_local_reference_mode", assertThrows(IllegalStateException::class.java) { localReferenceDirectMode("Aurora", hash, 0) }.message)
    }

    @Test
    fun startupPlanReadsTheBackendLengthAndRemembersInspectedMedia(@TempDir dir: Path) = runBlocking<Unit> {
        val config = configure(dir, buildJsonObject { put("hash", "c".repeat(40)); put("startupMode", "aurora") })
        val session = LocalReferenceSession(config, launchFor(config))
        val metadata = buildJsonObject { put("index", 0); put("name", "filme.mkv"); put("length", 300_000_000L) }
        // The duration is 600 000 ms, which is 600 s; over the 300 000 000 B length that makes the
        // 500 000 B/s used below.
        val media = StartupMedia(600_000, listOf("eng"), "eng", false)
        val first = session.startupPlan(metadata)
        // The plan's length comes from the metadata's length field, and with nothing remembered
        // there is no prefetch.
        assertEquals(300_000_000L, first.length)
        assertNull(first.prefetchBytes)
        // Nothing is remembered before an inspection; after one, the next plan reads its reserve
        // at once: 15 s of 500 000 B/s.
        first.remember()
        assertNull(session.startupPlan(metadata).prefetchBytes)
        assertEquals(7_500_000L, first.inspect(media, "en").bufferBytes)
        first.remember()
        // The same hash, index and length find the entry that remember stored.
        assertEquals(7_500_000L, session.startupPlan(metadata).prefetchBytes)
        // Another length is another file.
        assertNull(session.startupPlan(buildJsonObject { put("length", 300_000_001L) }).prefetchBytes)
        // Metadata without a length fails with NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { runBlocking { session.startupPlan(buildJsonObject { put("index", 0) }) } }
        session.close()
    }

    @Test
    fun inspectionDropsDifferentRememberedMediaAndRefusesMissingOriginalAudio(@TempDir dir: Path) {
        // The cache lives in the temp dir and is given an entry directly, for file 0 of a 50 000
        // 000 B file.
        val cache = VerifiedStartupMediaCache(dir.toFile())
        val hash = "d".repeat(40)
        cache.put(hash, 0, 50_000_000L, StartupMedia(600_000, listOf("eng"), "eng", false))
        // The plan's hash, index and length match that entry, so prefetchBytes is set before any
        // inspection.
        val plan = LocalReferenceStartupPlan(cache, hash, 0, 50_000_000L, false)
        assertNotNull(plan.prefetchBytes)
        // The remembered entry goes as soon as the inspected media differs, even when it is refused.
        val rejected = assertThrows(StartupRejected::class.java) { plan.inspect(StartupMedia(600_000, listOf("por"), "por", false), "en") }
        assertEquals("original_missing", rejected.message)
        assertNull(cache.get(hash, 0, 50_000_000L))
        // With no audio tracks at all the refusal is audio_unavailable, even when no original
        // language is asked for.
        assertEquals("audio_unavailable", assertThrows(StartupRejected::class.java) { plan.inspect(StartupMedia(600_000, emptyList(), "", false), null) }.message)
        // An unnamed track ("und") keeps the source.
        plan.inspect(StartupMedia(600_000, listOf("und"), "und", false), "en")
    }

    @Test
    fun auroraRunShowsTheFirstFrameOnlyAfterTheReserve(@TempDir dir: Path) {
        // seeded passes the block a hash and a tracker URL, and the config's trackers list carries
        // only that tracker.
        seeded(clip(dir)) { hash, tracker ->
            val config = configure(dir, buildJsonObject {
                put("hash", hash); put("startupMode", "aurora"); put("trackers", Json.parseToJsonElement("[\"$tracker\"]"))
            })
            val shown = mutableListOf<String>()
            val events = runUntilFirstFrame(LocalReferenceSession(config, launchFor(config)), "pt", shown)
            val names = events.map { it.getValue("event").jsonPrimitive.content }
            // reserve_request and reserve_sample can repeat, so they are filtered out, and
            // dropLast(1) removes closed, which is checked on its own. In this mode the surface
            // comes only after reserve_passed.
            assertEquals(
                listOf("click", "backend_claimed", "discovery_requested", "player_load_sent", "analysis_cache", "media_ready", "reserve_passed", "surface_shown", "first_frame"),
                names.filter { it != "reserve_request" && it != "reserve_sample" }.dropLast(1),
            )
            assertEquals("closed", names.last())
            assertEquals("aurora", events.named("click").getValue("startupMode").jsonPrimitive.content)
            // The player's duration (3 s) sets the gate: the whole clip is the reserve.
            val ready = events.named("media_ready")
            // The duration is read from the player, so 100 ms either side of 3 s is allowed.
            assertTrue(ready.getValue("durationMs").jsonPrimitive.long in 2_900L..3_100L)
            // The reserve covers every byte: verifiedBytes equals the file length.
            assertEquals(ready.getValue("length").jsonPrimitive.long, events.named("reserve_passed").getValue("verifiedBytes").jsonPrimitive.long)
            assertEquals(listOf("surface"), shown)
        }
    }

    @Test
    fun streamingRunOpensTheSourceAndStartsWithoutTheGate(@TempDir dir: Path) {
        seeded(clip(dir)) { hash, tracker ->
            val config = configure(dir, buildJsonObject {
                put("hash", hash); put("startupMode", "streaming"); put("trackers", Json.parseToJsonElement("[\"$tracker\"]"))
            })
            val shown = mutableListOf<String>()
            val events = runUntilFirstFrame(LocalReferenceSession(config, launchFor(config)), "en", shown)
            // Here the surface is shown before the player load, and aurora_startup_bypassed marks
            // the skipped gate; only the first six events are checked for order.
            assertEquals(
                listOf("click", "backend_claimed", "discovery_requested", "surface_shown", "aurora_startup_bypassed", "player_load_sent"),
                events.map { it.getValue("event").jsonPrimitive.content }.take(6),
            )
            // media_ready still arrives, but it is flagged as observed only rather than gating the
            // start.
            assertTrue(events.named("media_ready").getValue("observationalOnly").jsonPrimitive.content.toBoolean())
            assertTrue(events.named("first_frame").getValue("clickToFrameMs").jsonPrimitive.long > 0)
            // The streaming mode is not one-shot.
            assertEquals("streaming", checkNotNull(LocalReferenceConfig.configured()).json.getValue("startupMode").jsonPrimitive.content)
            assertEquals(listOf("surface"), shown)
        }
    }

    @Test
    fun directTestIsConsumedFromTheConfigFileOnce(@TempDir dir: Path) {
        // No tracker: the runtime fails the source at once, after the test was claimed.
        val config = configure(dir, buildJsonObject { put("hash", PINNED); put("startupMode", "stremio"); put("note", "kept") })
        val session = LocalReferenceSession(config, launchFor(config))
        // start throws on the runBlocking thread; assertThrows catches it, so close still runs
        // after it.
        val failure = assertThrows(IllegalStateException::class.java) { runBlocking { session.start({ "1" }, "en", {}) {} } }
        session.close()
        assertEquals("no_loopback_tracker", failure.message)
        // The file on disk was rewritten when the test was claimed: startupMode becomes aurora,
        // and other keys such as note are kept.
        val file = Json.parseToJsonElement(Files.readString(config.path)).jsonObject
        assertEquals(mapOf("hash" to PINNED, "startupMode" to "aurora", "note" to "kept"), file.mapValues { it.value.jsonPrimitive.content })
        // A freshly read config no longer allows a direct start of the pinned source.
        assertFalse(checkNotNull(LocalReferenceConfig.configured()).direct(PINNED, 0))
        // A page still holding the direct config gets a backend prepared for the aurora mode.
        val again = LocalReferenceSession(config, launchFor(config))
        val mismatch = assertThrows(IllegalStateException::class.java) { runBlocking { again.start({ "1" }, "en", {}) {} } }
        again.close()
        assertEquals("prepared_backend_mismatch", mismatch.message)
        // The in-memory config whose test was already consumed cannot consume it again.
        assertEquals("direct_test_already_consumed", assertThrows(IllegalStateException::class.java) { config.consumeDirectTest() }.message)
    }
}
