package org.example.aurora.desktop

import com.sun.net.httpserver.HttpServer
import com.sun.jna.platform.win32.Crypt32Util
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Path
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.Video
import org.example.aurora.addons.protocolJson
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.TorrentRequest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TorrentHttpBridgeTest {
    /**
     * Only opens the connection; the request goes out when responseCode or the input stream is
     * read. Range and Host are set only when given.
     */
    private fun get(url: String, range: String?, host: String? = null): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            range?.let { setRequestProperty("Range", it) }
            host?.let { setRequestProperty("Host", it) }
        }

    @Test
    fun servesExactRangesOnlyBehindItsToken() {
        // Byte values repeat every 251 bytes, so a range read from the wrong offset yields
        // different bytes.
        val data = ByteArray(300_000) { (it % 251).toByte() }
        // The reader copies size bytes from offset into buffer at start and reports all of them as
        // read; use closes the bridge afterwards.
        TorrentHttpBridge(data.size.toLong()) { offset, buffer, start, size ->
            data.copyInto(buffer, start, offset.toInt(), offset.toInt() + size); size
        }.use { bridge ->
            assertTrue(bridge.url.matches(Regex("http://127\\.0\\.0\\.1:[0-9]+/[A-Za-z0-9_-]{43}/video")))
            // The range is inclusive: 100 000 through 199 999 is 100 000 bytes, answered with 206
            // and the total of 300 000 in Content-Range.
            val ranged = get(bridge.url, "bytes=100000-199999")
            assertEquals(206, ranged.responseCode)
            assertEquals("bytes 100000-199999/300000", ranged.getHeaderField("Content-Range"))
            assertArrayEquals(data.copyOfRange(100_000, 200_000), ranged.inputStream.use { it.readBytes() })
            // Without a Range header, the whole 300 000 bytes come back with 200.
            val whole = get(bridge.url, null)
            assertEquals(200, whole.responseCode)
            assertEquals(300_000, whole.inputStream.use { it.readBytes() }.size)
            // A start past the 300 000-byte end cannot be satisfied, so the answer is 416.
            assertEquals(416, get(bridge.url, "bytes=400000-").responseCode)
            // The right token with the wrong resource name gets 403.
            assertEquals(403, get(bridge.url.replaceAfterLast('/', "other"), null).responseCode)
            val token = bridge.url.substringBeforeLast("/video")
            // Changes only the token's last character, so a prefix match alone would not pass.
            val wrong = token.dropLast(1) + (if (token.last() == 'A') 'B' else 'A')
            assertEquals(403, get("$wrong/video", null).responseCode)
        }
    }
}

private val addon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))
/**
 * A torrent choice for the given hash at file 0, with one loopback tracker.
 */
private fun torrent(hash: String) =
    SourceChoice(addon, Stream("1080p"), ResolvedSource.Torrent(TorrentRequest(hash, 0, listOf("http://127.0.0.1:6969/announce")), emptyList()))

class ManagedSourcePolicyTest {
    @Test
    fun ignoredTorrentsAreFilteredOncePerHashUnderTheSameSession() = runBlocking<Unit> {
        // The token is restored into the MemberClient; this check endpoint does not read it.
        val token = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789_-abcde"
        val checks = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/aurora/service/v1/ignored-torrents/check") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            checks += body
            // Every check answers that the all-b hash is ignored, whatever hashes were sent.
            val bytes = """{"hashes":["${"b".repeat(40)}"]}""".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val member = MemberClient("http://127.0.0.1:${server.address.port}/aurora/service/manifest.json".toHttpUrl(), testLoopback = true)
            member.restore(token)
            val direct = SourceChoice(addon, Stream("1080p"), ResolvedSource.Direct("https://cdn.example/v.mp4", emptyList()))
            val policy = ManagedSourcePolicy(member)
            // The list holds hash a twice, hash b once and one direct source.
            val kept = policy.filter(listOf(torrent("a".repeat(40)), torrent("b".repeat(40)), direct, torrent("a".repeat(40))))
            // b is dropped, the direct source passes with a null hash, and both a entries stay in
            // their places.
            assertEquals(listOf("a".repeat(40), null, "a".repeat(40)), kept.map { (it.source as? ResolvedSource.Torrent)?.request?.hash })
            policy.filter(listOf(torrent("a".repeat(40))))
            // Filtering a again reuses the first answer, so there is still only one request.
            assertEquals(1, checks.size)
            // That one request named two hashes, a and b; the duplicate a was sent once.
            assertEquals(2, Regex("[ab]{40}").findAll(checks.single()).count())
            member.restore(null)
            // Without a session the policy refuses to filter, even an empty list.
            assertThrows(IllegalStateException::class.java) { runBlocking { policy.filter(emptyList()) } }
            member.restore(token)
            // managedChoices applies the same filtering: c is kept and b, being ignored, is
            // dropped.
            val choices = managedChoices(member, listOf(torrent("c".repeat(40)), torrent("b".repeat(40))))
            assertEquals(listOf("c".repeat(40)), choices.map { (it.source as ResolvedSource.Torrent).request.hash })
        } finally {
            server.stop(0)
        }
    }
}

class DesktopAvailabilityTest {
    private val movie = Meta("tt1", "movie", "Filme")
    private val series = Meta("tt2", "series", "Série")
    private val episode = Video("tt2:1:1", season = 1, episode = 1)

    @Test
    fun noticesAreCheckedEveryFifteenMinutesWhileOwned(@TempDir dir: Path) = runBlocking<Unit> {
        val path = dir.resolve("availability.dpapi")
        val checked = mutableListOf<String>()
        var owned = true
        // Each open() builds a new instance over the same file; the checker logs meta and video
        // ids and reports only movies as available.
        val open = { DesktopAvailability(path, { owned }) { meta, video -> checked += "${meta.id}/${video.id}"; meta.type == "movie" } }
        val availability = open()
        availability.watch(movie, null)
        // Watching the same title twice keeps one row, so three calls make two rows.
        availability.watch(movie, null)
        availability.watch(series, episode)
        assertEquals(2, availability.rows.value.size)
        // Rows that were just checked are not due yet, so the first poll checks nothing.
        assertTrue(availability.poll().isEmpty())
        assertTrue(checked.isEmpty())

        // Sixteen minutes ago is one minute past the fifteen-minute interval.
        val old = System.currentTimeMillis() - 16 * 60_000L
        val stale = availability.rows.value.map { it.copy(checkedAt = old) }
        // Writes the rows back, all stale, as the encrypted file the service reads.
        atomicWrite(path, Crypt32Util.cryptProtectData(protocolJson.encodeToString(stale).toByteArray()))
        owned = false
        // While not owned, a poll of due rows checks nothing and reports nothing.
        assertTrue(open().poll().isEmpty())
        assertTrue(checked.isEmpty())
        owned = true
        val reopened = open()
        // Both due rows are checked but only the movie reports as available; the movie's video id
        // is its own meta id.
        assertEquals(listOf("tt1"), reopened.poll().map { it.meta.id })
        assertEquals(listOf("tt1/tt1", "tt2/tt2:1:1"), checked)
        // The series row was checked but is not available, and it gets a new checkedAt, so it is
        // not due again.
        assertTrue(reopened.rows.value.first { it.meta.id == "tt2" }.checkedAt > old)
        // Nothing is due right after that, so no new checks are made.
        assertTrue(reopened.poll().isEmpty())
        assertEquals(2, checked.size)
        reopened.remove(reopened.rows.value.first { it.meta.id == "tt1" }.id)
        // Removal is saved: a new instance sees only the series.
        assertEquals(listOf("tt2"), open().rows.value.map { it.meta.id })
    }
}
