/*
 * Tests the desktop services against loopback servers and temporary directories. It covers the
 * member client's login, refusals and queued reports, the offline PIN grant, the token vault, the
 * store's addon pack, watch history with source resumption, library sync merging, signed update
 * feeds and poster loading. Each class builds fresh fixtures: an HttpServer or HttpsServer on port
 * 0 whose routes record what arrives, and a @TempDir for on-disk state. It drives the service,
 * then asserts both the returned values and what changed on disk or reached the server. Servers
 * are stopped and system properties restored in finally blocks, so a failed assertion does not
 * leak them into later tests.
 */
package org.example.aurora.desktop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Collections
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.addons.Video
import org.example.aurora.data.LibraryChange
import org.example.aurora.diagnostics.HttpFailure
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.TorrentRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * A token-shaped value that the stub login returns and the Authorization checks expect;
 * WindowsVaultTest also needs it to pass the vault's format check, which the short "curto" fails.
 */
private const val TOKEN = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789_-abcde"

private fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray()
    // For sendResponseHeaders a length of -1 means no body and 0 means a chunked body of unknown
    // length, so an empty body must become -1; the 302 reply with "" in PosterRepositoryTest
    // relies on this.
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** A loopback member service: login, profiles and reports, answering as [reports] says. */
private fun HttpServer.memberRoutes(received: MutableList<String>, reports: () -> Int) = apply {
    // One context catches every path under v1/, so routing happens in the when below, and any path
    // it does not name gets a 401 with an error body.
    createContext("/aurora/service/v1/") { exchange ->
        val path = exchange.requestURI.path.removePrefix("/aurora/service/")
        // Each request is logged as path, Authorization and body joined by single spaces; with no
        // Authorization header the middle is empty, which is why the login check looks for
        // "v1/login" followed by two spaces.
        received += "$path ${exchange.getRequestHeaders().getFirst("Authorization").orEmpty()} ${exchange.requestBody.readBytes().decodeToString()}"
        // The reports route answers with whatever status the lambda returns at that moment, so a
        // test can make the service refuse reports and later accept them.
        when (path) {
            "v1/login" -> exchange.reply(200, """{"token":"$TOKEN","user":{"id":"m1","username":"ana","role":"user","active":true}}""")
            "v1/profiles" -> exchange.reply(200, """{"profiles":[{"id":"p1","name":"Ana","hasPin":true}]}""")
            "v1/reports" -> exchange.reply(reports(), "{}")
            else -> exchange.reply(401, """{"error":"Sessão expirada."}""")
        }
    }
}

class MemberClientTest {
    @Test
    fun loginKeepsTokenAndRefusalsCarryTheirStatus() = runBlocking<Unit> {
        // Synchronized because the server's handler threads append while the test thread reads.
        val received = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the OS pick a free port, read back through server.address.port; the lambda
        // makes every report succeed.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).memberRoutes(received) { 200 }
        server.start()
        try {
            // The client is given the manifest URL, and the logged paths show that its requests go
            // to siblings under /aurora/service/, such as v1/login.
            val member = MemberClient("http://127.0.0.1:${server.address.port}/aurora/service/manifest.json".toHttpUrl(), testLoopback = true)
            // The username is passed with spaces around it, yet the logged body holds "ana", so
            // the test expects the client to trim it.
            val session = member.authenticate(" ana ", "segredo", "device-1", register = false)
            assertEquals(TOKEN, member.token)
            assertEquals("m1", member.userId)
            assertEquals(listOf("Ana"), session.profiles.map { it.name })
            // The login request carries no Authorization and the profiles request carries the new
            // bearer token, so authenticate logs in first and then lists profiles.
            assertTrue(received[0].startsWith("v1/login  ") && "\"username\":\"ana\"" in received[0])
            assertTrue(received[1].startsWith("v1/profiles Bearer $TOKEN"))
            // session() asks for a path the stub does not name, so it gets the 401 from the else
            // branch; the failure must carry that status and the server's error text as its
            // message.
            val refused = assertThrows(HttpFailure::class.java) { runBlocking { member.session() } }
            assertEquals(401, refused.status)
            assertEquals("Sessão expirada.", refused.message)
            // A relative path that climbs with ".." must be refused with IllegalArgumentException
            // rather than sent.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { member.request("v1/../admin") } }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun reportsWaitInTheQueueUntilTheServiceTakesThem(@TempDir home: Path) = runBlocking<Unit> {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val serverTls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val clientTls = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val received = Collections.synchronizedList(mutableListOf<String>())
        // Starts at 503 so the first delivery fails; the lambda reads the variable on each
        // request, so changing it later takes effect.
        var reportStatus = 503
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverTls.sslContext())
        server.memberRoutes(received) { reportStatus }.start()
        val previousHome = System.getProperty("user.home")
        // The report outbox lives under user.home, so it is pointed at the temporary directory
        // here and restored in finally.
        System.setProperty("user.home", home.toString())
        try {
            val http = OkHttpClient.Builder().sslSocketFactory(clientTls.sslSocketFactory(), clientTls.trustManager).build()
            val member = MemberClient("https://127.0.0.1:${server.address.port}/aurora/service/manifest.json".toHttpUrl(), http)
            member.authenticate("ana", "segredo", "device-1", register = false)
            // With the service answering 503, this report cannot be delivered and must be kept on
            // disk.
            member.diagnostic("playback", "startup_failed", IllegalStateException("x"))
            val outbox = home.resolve("Aurora/BasePreview/reports")
            // Files.walk also visits subdirectories, so this counts every regular file in the
            // outbox: exactly one queued report.
            assertEquals(1, Files.walk(outbox).use { paths -> paths.filter(Files::isRegularFile).count() })
            reportStatus = 200
            member.flushReports()
            val sent = received.filter { it.startsWith("v1/reports") }
            // Two report requests in total: the refused 503 attempt made by diagnostic and the
            // accepted one made by flushReports; the last carries the stage and the bearer token.
            assertEquals(2, sent.size)
            assertTrue("\"stage\":\"playback\"" in sent.last() && "Bearer $TOKEN" in sent.last())
            // Once the service accepted it, the report file is removed from the outbox.
            assertEquals(0, Files.walk(outbox).use { paths -> paths.filter(Files::isRegularFile).count() })
        } finally {
            System.setProperty("user.home", previousHome)
            server.stop(0)
        }
    }
}

/**
 * Checks the offline grant: a remembered member and profile, opened by a PIN, with wrong attempts
 * counted in the stored record.
 */
class OfflineDownloadsTest {
    @Test
    fun pinOpensTheGrantAndRepeatedFailuresBlockIt(@TempDir dir: Path) {
        val offline = OfflineDownloads(dir.resolve("offline.dpapi"))
        // Before anything is remembered, read returns null.
        assertNull(offline.read())
        val session = Session(Member("m1", "ana", "user", true), emptyList())
        offline.remember(session, Profile("p1", "Ana"), "123456")
        // The grant's owner has the form memberId/profileId.
        assertEquals("m1/p1", offline.unlock("123456").owner)
        // Four wrong PINs and then the right one still unlock, and the stored failure count goes
        // back to 0.
        repeat(4) { assertThrows(IllegalArgumentException::class.java) { offline.unlock("000000") } }
        assertEquals("m1/p1", offline.unlock("123456").owner)
        assertEquals(0, offline.read()!!.failures)
        // Five wrong PINs in a row block the grant: even the right PIN then fails with
        // IllegalStateException rather than IllegalArgumentException.
        repeat(5) { assertThrows(IllegalArgumentException::class.java) { offline.unlock("000000") } }
        assertThrows(IllegalStateException::class.java) { offline.unlock("123456") }
        // With a null PIN the grant is saved, but an empty PIN is still refused.
        offline.remember(session, Profile("p2", "Rui"), null)
        assertThrows(IllegalArgumentException::class.java) { offline.unlock("") }
        offline.clear()
        assertNull(offline.read())
    }
}

class WindowsVaultTest {
    @Test
    fun onlyWellFormedTokensAreSealedAndRead(@TempDir dir: Path) {
        val path = dir.resolve("session.dpapi")
        val vault = WindowsVault(path)
        vault.write(TOKEN)
        // Reading as ISO-8859-1 maps every byte to one char, so contains can show that the token's
        // text does not appear in the sealed file.
        assertFalse(Files.readString(path, Charsets.ISO_8859_1).contains(TOKEN))
        assertEquals(TOKEN, vault.read())
        assertThrows(IllegalArgumentException::class.java) { vault.write("curto") }
        // Three bytes that are not a valid sealed blob must make read throw, not return a value.
        Files.write(path, byteArrayOf(1, 2, 3))
        assertThrows(RuntimeException::class.java) { vault.read() }
        // Writing null clears the stored token, so read gives null.
        vault.write(null)
        assertNull(vault.read())
    }
}

class DesktopStoreTest {
    @Test
    fun addonPackInstallsAndRemoves(@TempDir dir: Path) {
        // A non-service store starts unmanaged, holding only the two default addons.
        val store = DesktopStore(dir, serviceEdition = false)
        val defaults = store.value.addons
        assertFalse(store.value.managed)
        assertEquals(setOf("org.example.aurora.catalog", "org.stremio.opensubtitlesv3"), defaults.map { it.manifest.id }.toSet())
        // Installing the pack marks the store managed, keeps the old list in previousAddons and
        // adds the members and pack addons.
        store.installPack()
        assertTrue(store.value.managed)
        assertEquals(defaults, store.value.previousAddons)
        assertTrue(store.value.addons.map { it.manifest.id }.containsAll(listOf("org.example.aurora.members", "org.example.aurora.pack")))
        // A second store opened on the same directory loads an equal value, so the install was
        // saved to disk.
        assertEquals(store.value, DesktopStore(dir, serviceEdition = false).value)
        store.removePack()
        assertFalse(store.value.managed)
        assertEquals(defaults, store.value.addons)
        // With no pack installed, a second removePack fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { store.removePack() }
        // A service-edition store in a fresh directory starts managed.
        assertTrue(DesktopStore(dir.resolve("service"), serviceEdition = true).value.managed)
    }
}

class WatchHistoryTest {
    private val meta = Meta("tt1", "series", "Série", imdb_id = "tt1")
    private val episode = Video("tt1:1:2", "Episódio", 1, 2)

    @Test
    fun recordsProgressAndResumesTheSavedSource(@TempDir dir: Path) {
        val history = WatchHistory(dir.resolve("history.dpapi"))
        // 2 s into a 60 s episode is not recorded, so the history stays empty.
        history.record("base", meta, episode, 2_000, 60_000)
        assertTrue(history.entries.value.isEmpty())
        // Two records of the same episode collapse into one entry holding the latest position,
        // 45000.
        history.record("base", meta, episode, 30_000, 60_000)
        history.record("base", meta, episode, 45_000, 60_000)
        assertEquals(listOf(45_000L), history.entries.value.map { it.position })
        assertEquals(45_000L, history.position("base", meta, episode))
        assertEquals(45_000L, WatchHistory(dir.resolve("history.dpapi")).entries.value.single().position)

        val addon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("series"), emptyList(), emptyList()))
        // A 40-character hex info-hash, the form a torrent request takes.
        val hash = "0123456789abcdef0123456789abcdef01234567"
        val choice = SourceChoice(addon, Stream("1080p"), ResolvedSource.Torrent(TorrentRequest(hash, null, listOf("http://127.0.0.1:6969/announce")), emptyList()))
        // The saved TorrentRequest has no file index, but the resumed one must carry the index 3
        // given here, along with the same trackers.
        history.rememberSource("base", meta, episode, choice, index = 3)
        val (row, resumed) = history.resumeSource(history.entries.value.single(), listOf(addon))!!
        assertEquals(episode, row.video)
        val request = (resumed.source as ResolvedSource.Torrent).request
        assertEquals(hash to 3, request.hash to request.fileIndex)
        assertEquals(listOf("http://127.0.0.1:6969/announce"), request.trackers)
        // When the addon is disabled, the saved source is not resumed.
        assertNull(history.resumeSource(history.entries.value.single(), listOf(addon.copy(enabled = false))))

        history.remove(history.entries.value.single())
        assertTrue(history.entries.value.isEmpty())
    }
}

class DesktopLibrarySyncTest {
    /**
     * encodeDefaults keeps the default fields in the Meta JSON sent as metaJson.
     */
    private val json = Json { encodeDefaults = true }
    private fun metaJson(meta: Meta) = json.encodeToString(Meta.serializer(), meta)

    @Test
    fun replyIsMergedWithoutOverwritingPendingChanges(@TempDir dir: Path) = runBlocking<Unit> {
        val local = Meta("tt1", "movie", "Local")
        val remote = Meta("tt2", "movie", "Remoto")
        val sent = mutableListOf<JsonObject>()
        // The transport reply is swapped between the phases of the test; the transport decodes the
        // sent changes so a reply can acknowledge their opId.
        var reply: (List<LibraryChange>) -> String = { "" }
        // The sync is given its file, the owner m1/p1, a lambda returning the catalog addon id,
        // and the transport that records each body and returns the parsed reply.
        val sync = DesktopLibrarySync(dir.resolve("library.dpapi"), "m1/p1", { "org.example.aurora.catalog" }) { body ->
            sent += body
            val changes = json.decodeFromString<List<LibraryChange>>(body.getValue("changes").toString())
            json.parseToJsonElement(reply(changes)).jsonObject
        }
        // Queued locally before any reply is set, so it is pending when once() runs.
        sync.favorite(local)
        // The reply acknowledges the single pending change and brings a remote favorite tt2 at
        // revision 4, with cursor 4.
        reply = { changes ->
            val other = LibraryChange("favorite", "movie", "tt2", metaJson = metaJson(remote), revision = 4)
            """{"cursor":4,"acknowledged":["${changes.single().opId}"],"changes":[${json.encodeToString(LibraryChange.serializer(), other)}]}"""
        }
        sync.once()
        // The first request sends cursor 0.
        assertEquals(0L, sent.single().getValue("cursor").jsonPrimitive.content.toLong())
        // The merge keeps the local tt1 first and appends the remote tt2; the acknowledged change
        // leaves pending and the cursor moves to 4.
        assertEquals(listOf("tt1", "tt2"), sync.state.value.favorites.map { it.id })
        assertTrue(sync.state.value.pending.isEmpty())
        assertEquals(4L, sync.state.value.cursor)

        sync.favorite(remote)
        // This reply acknowledges nothing and again sends tt2 at revision 5.
        reply = { """{"cursor":5,"changes":[${json.encodeToString(LibraryChange.serializer(), LibraryChange("favorite", "movie", "tt2", metaJson = metaJson(remote), revision = 5))}]}""" }
        // The sync must fail here, and afterwards tt2 is gone and one change is still pending: the
        // reply neither re-adds tt2 nor clears the local change.
        assertThrows(IllegalStateException::class.java) { runBlocking { sync.once() } }
        assertEquals(listOf("tt1"), sync.state.value.favorites.map { it.id })
        assertEquals(1, sync.state.value.pending.size)
    }
}

class WindowsUpdatesTest {
    /**
     * A fresh Ed25519 key pair for each test instance; its public half is what parseWindowsRelease
     * checks against.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /**
     * Builds a signed feed: the payload JSON and an Ed25519 signature over those exact bytes, both
     * Base64-encoded in an outer object.
     */
    private fun feed(installer: String, version: String = "1.4.0", key: java.security.PrivateKey = keys.private): ByteArray {
        val payload = """{"schema":1,"base":{"version":"$version","installer":"$installer","bytes":2000000,"sha256":"${"a".repeat(64)}"}}""".toByteArray()
        val signature = Signature.getInstance("Ed25519").apply { initSign(key); update(payload) }.sign()
        val encoder = Base64.getEncoder()
        return """{"payload":"${encoder.encodeToString(payload)}","signature":"${encoder.encodeToString(signature)}"}""".toByteArray()
    }

    @Test
    fun onlyASignedNewerReleaseWithItsOwnInstallerNameIsOffered() {
        // 1.4.0 against an installed 1.3.9 is offered; the same version (next line) gives null.
        assertEquals("1.4.0", parseWindowsRelease(feed("aurora-base-1.4.0.exe"), keys.public, false, "1.3.9")?.version)
        assertNull(parseWindowsRelease(feed("aurora-base-1.4.0.exe"), keys.public, false, "1.4.0"))
        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        // A feed signed by a different key is refused.
        assertThrows(IllegalArgumentException::class.java) { parseWindowsRelease(feed("aurora-base-1.4.0.exe", key = other), keys.public, false, "1.0.0") }
        // An installer not named aurora-base-<version>.exe is refused.
        assertThrows(IllegalArgumentException::class.java) { parseWindowsRelease(feed("aurora-service-1.4.0.exe"), keys.public, false, "1.0.0") }
        // A pre-release version is refused even though its installer name matches it.
        assertThrows(IllegalArgumentException::class.java) { parseWindowsRelease(feed("aurora-base-1.4.0-beta.exe", "1.4.0-beta"), keys.public, false, "1.0.0") }
    }
}

class PosterRepositoryTest {
    @Test
    fun onlyHttpsAndBoundedImagesLoad() = runBlocking<Unit> {
        // A 3x2 PNG, so a successful load can be checked by its width of 3.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/small.png") { exchange -> exchange.sendResponseHeaders(200, png.size.toLong()); exchange.responseBody.use { it.write(png) } }
        // Length 0 makes the response chunked, and 4,194,304 zero bytes follow the PNG, so the
        // body grows past what the repository will read and load gives null.
        server.createContext("/huge.png") { exchange -> exchange.sendResponseHeaders(200, 0); exchange.responseBody.use { out -> out.write(png); out.write(ByteArray(4_194_304)) } }
        // A relative Location, so the client must resolve it against the request URL.
        server.createContext("/moved") { exchange -> exchange.responseHeaders.add("Location", "/small.png"); exchange.reply(302, "") }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val failures = mutableListOf<Throwable>()
            // The default repository does not load the plain-http loopback URL: load gives null
            // and the error goes to the failure callback.
            val strict = PosterRepository().apply { failure = { failures += it } }
            assertNull(strict.load("$base/small.png"))
            assertTrue(failures.isNotEmpty())
            // With a UrlPolicy that admits loopback, the redirect is followed to the 3-pixel-wide
            // image.
            val loopback = PosterRepository(validate = { UrlPolicy(true).validate(it) })
            assertEquals(3, loopback.load("$base/moved")?.width)
            assertNull(loopback.load("$base/huge.png"))
        } finally {
            server.stop(0)
        }
    }
}
