/*
 * Runs the IPTV features against a loopback HTTP provider. It refreshes M3U lists, Xtream accounts
 * and imported files into the stored library, toggles favourites, and sends HLS through the
 * playback bridge. It also checks that opening a channel in a real window starts one listening
 * bridge, which goes away when the channel closes. `listening` reads /proc, so that last check
 * needs Linux as well as a display.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.IptvLibrary
import org.example.aurora.iptv.IptvPlaylist
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * A length of -1 tells HttpExchange there is no body. Empty replies such as the 404 need it.
 */
private fun HttpExchange.reply(status: Int, body: String, type: String = "text/plain") {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** A loopback IPTV provider: an M3U list, Xtream replies for ana/s3gredo and an HLS stream with a ranged segment. */
private fun provider(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // The entries are relative paths, and only the first has a group.
    createContext("/list.m3u") {
        it.reply(200, "#EXTM3U\n#EXTINF:-1 tvg-logo=\"https://logos.example/1.png\" group-title=\"Notícias\",Um\nlive/1.ts\n#EXTINF:-1,Dois\nlive/2.ts\n")
    }
    createContext("/player_api.php") { exchange ->
        val query = exchange.requestURI.query
        // The checks run in order. Any query without the right password fails authentication
        // first, whatever action it asks for.
        when {
            "password=s3gredo" !in query -> exchange.reply(200, """{"user_info":{"auth":0}}""")
            "get_live_categories" in query -> exchange.reply(200, """[{"category_id":"1","category_name":"Filmes"}]""")
            "get_live_streams" in query -> exchange.reply(200, """[{"stream_id":7,"name":"Sete","category_id":"1"}]""")
            else -> exchange.reply(200, """{"user_info":{"auth":"1","status":"Active"}}""")
        }
    }
    createContext("/hls/") { exchange ->
        when (exchange.requestURI.path) {
            "/hls/1.m3u8" -> exchange.reply(200, "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI='key.bin'\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST")
            "/hls/seg0.ts" -> {
                // Answers a forwarded range with its slice of the segment.
                val range = exchange.requestHeaders.getFirst("Range")
                // Only the exact range bytes=2-5 gets a 206 reply with its four bytes. Any other
                // request gets the full ten bytes.
                if (range == "bytes=2-5") exchange.responseHeaders.set("Content-Range", "bytes 2-5/10")
                exchange.reply(if (range == "bytes=2-5") 206 else 200, if (range == "bytes=2-5") "2345" else "0123456789", "video/mp2t")
            }
            else -> exchange.reply(404, "")
        }
    }
    // Port 0 binds a free ephemeral port, which tests read from `server.address`.
    start()
}

/**
 * Returns an unconnected connection. Reading the response code or stream sends the request.
 */
private fun get(url: String, range: String? = null, method: String = "GET"): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        range?.let { setRequestProperty("Range", it) }
    }

/** The ports this process listens on: its socket descriptors found among the listening ones of /proc/net. */
private fun listening(): Set<String> {
    // Collects this process's descriptor link targets. Socket descriptors appear as
    // "socket:[inode]".
    val sockets = File("/proc/self/fd").listFiles().orEmpty().mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
    // Rows are split on whitespace. Column 3 is the TCP state, where 0A is LISTEN, column 9 the
    // inode and column 1 the local address:port, which is returned.
    return listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { File(it).readLines().drop(1) }.map { it.trim().split(Regex("\\s+")) }
        .filter { it[3] == "0A" && "socket:[${it[9]}]" in sockets }.map { it[1] }.toSet()
}

/**
 * Polls every 100 ms for up to 20 seconds and returns quietly on timeout. The caller's assert
 * reports the failure.
 */
internal fun await(condition: () -> Boolean) {
    val deadline = System.nanoTime() + 20_000_000_000
    while (!condition() && System.nanoTime() < deadline) Thread.sleep(100)
}

class IptvPanelTest {
    @Test
    fun listsAccountsAndFilesAreRefreshedIntoTheStoredLibrary(@TempDir dir: Path) = runBlocking<Unit> {
        val server = provider()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val repository = DesktopIptvRepository(dir.resolve("iptv.dpapi"))
            // Relative entries resolve against the list's URL, and a channel without group-title
            // falls into "Outros".
            val list = repository.refresh(IptvPlaylist("a", "Lista", "m3u", "$base/list.m3u", allowHttp = true))
            assertEquals(listOf("$base/live/1.ts", "$base/live/2.ts"), list.channels.map { it.url })
            assertEquals(listOf("Notícias", "Outros"), list.channels.map { it.group })
            val account = repository.refresh(IptvPlaylist("b", "Conta", "xtream", base, "ana", "s3gredo", allowHttp = true))
            // Xtream channels become live/user/password/streamId.m3u8 URLs, grouped by category
            // name.
            assertEquals(listOf("$base/live/ana/s3gredo/7.m3u8" to "Filmes"), account.channels.map { it.url to it.group })
            // The wrong password makes the stub answer auth 0, and refresh fails with this
            // message.
            val refused = runCatching { repository.refresh(account.copy(password = "errada")) }.exceptionOrNull()
            assertEquals("A conta IPTV não está ativa ou os dados estão incorretos.", refused?.message)

            // The import of a local file stores it beside the others and closes the editor.
            val file = Files.writeString(dir.resolve("canais.m3u"), "#EXTM3U\n#EXTINF:-1 group-title=\"Desporto\",Três\n$base/live/3.ts\n")
            val library = mutableStateOf(IptvLibrary(lists = listOf(list, account)))
            val editing = mutableStateOf<IptvPlaylist?>(IptvPlaylist("c", "", "file"))
            // Saving a file-kind playlist imports the file under the edited name, stores the
            // library and clears the editor.
            savePlaylist(editing.value!!, file, mutableStateOf("Ficheiro"), library, repository, editing)
            assertNull(editing.value)
            val imported = library.value.lists.last()
            assertEquals(listOf("Ficheiro", "file", "Três"), listOf(imported.name, imported.kind, imported.channels.single().name))
            assertEquals(library.value, repository.read())
            // A file list cannot be refreshed from its source and asks for a new import.
            val again = runCatching { repository.refresh(imported) }.exceptionOrNull()
            assertEquals("Importa novamente o ficheiro para atualizar esta lista.", again?.message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun favouriteTogglesOnAndOffAndIsSaved(@TempDir dir: Path) = runBlocking<Unit> {
        val repository = DesktopIptvRepository(dir.resolve("iptv.dpapi"))
        val list = IptvPlaylist("a", "Lista", "file", channels = org.example.aurora.iptv.parseM3u("#EXTM3U\n#EXTINF:-1,Um\nhttps://tv.example/1.ts"))
        val channel = list.channels.single()
        // Each toggle returns the new library and also persists it.
        val starred = repository.toggleFavorite(IptvLibrary(listOf(list)), channel)
        assertEquals(setOf(channel.id), starred.favorites)
        assertEquals(starred, repository.read())
        val cleared = repository.toggleFavorite(starred, channel)
        assertTrue(cleared.favorites.isEmpty())
        assertEquals(cleared, repository.read())
    }

    @Test
    fun bridgeRoutesHlsThroughItselfAndRefusesHttpWithoutConsent() {
        val server = provider()
        try {
            val stream = "http://127.0.0.1:${server.address.port}/hls/1.m3u8"
            IptvPlaybackBridge(stream, allowHttp = true).use { bridge ->
                val prefix = bridge.url.substringBeforeLast('/') + "/"
                val playlist = get(bridge.url).inputStream.use { it.readBytes().decodeToString() }.lines()
                val key = Regex("URI=\"([^\"]+)\"").find(playlist[1])!!.groupValues[1]
                assertTrue(key.startsWith(prefix) && playlist[3].startsWith(prefix))
                // The Range header is forwarded upstream, and the 206 status and slice come back
                // through the bridge.
                val ranged = get(playlist[3], "bytes=2-5")
                assertEquals(206, ranged.responseCode)
                assertEquals("2345", ranged.inputStream.use { it.readBytes().decodeToString() })
                // The upstream 404 for key.bin passes through. A POST to the bridge gets 502.
                assertEquals(404, get(key).responseCode)
                assertEquals(502, get(bridge.url, method = "POST").responseCode)
                assertFalse(bridge.consentRequired)
            }
            // Without HTTP consent, the bridge answers 502 and reports that consent is needed.
            IptvPlaybackBridge(stream, allowHttp = false).use { bridge ->
                assertEquals(502, get(bridge.url).responseCode)
                assertTrue(bridge.consentRequired)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun openingAChannelStartsOneBridgeAndClosingItLeavesNoneListening() {
        // The video draws into a native window, so this needs a display (xvfb-run where there is none).
        assumeFalse(GraphicsEnvironment.isHeadless())
        val server = provider()
        var window: ComposeWindow? = null
        // As main sets it: the player's bars are windows of their own.
        System.setProperty("compose.layers.type", "WINDOW")
        try {
            val list = IptvPlaylist("a", "Lista", "m3u", allowHttp = true)
            val channel = IptvChannel("1", "Um", "http://127.0.0.1:${server.address.port}/hls/1.m3u8", playlistId = "a")
            // The listening ports before playback, compared against later to find the bridge.
            val before = listening()
            // The channel plays as the IPTV page shows it once its card is clicked, until "Fechar" clears it.
            val playing = mutableStateOf<IptvChannel?>(null)
            SwingUtilities.invokeAndWait {
                window = ComposeWindow().apply {
                    setSize(800, 600)
                    setContent {
                        // The video looks up its window through `LocalPlayerWindow`.
                        CompositionLocalProvider(LocalPlayerWindow provides (this@apply to WindowState())) {
                            playing.value?.let { IptvVideo(it, list, { playing.value = null }) {} }
                        }
                    }
                    isVisible = true
                }
            }
            SwingUtilities.invokeAndWait { playing.value = channel }
            await { listening().size > before.size }
            // A second start would follow within frames of the first.
            Thread.sleep(3_000)
            // Exactly one new listening port, so the channel started one bridge.
            assertEquals(1, (listening() - before).size)
            SwingUtilities.invokeAndWait { playing.value = null }
            // Clearing the channel on the EDT should close the bridge, leaving the same set of
            // ports as before.
            await { listening() == before }
            assertEquals(before, listening())
        } finally {
            SwingUtilities.invokeAndWait { window?.dispose() }
            System.clearProperty("compose.layers.type")
            server.stop(0)
        }
    }
}
