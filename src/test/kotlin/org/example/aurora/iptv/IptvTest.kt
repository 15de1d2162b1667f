/*
 * Checks M3U playlist parsing, Xtream account handling and the IPTV transport. Parser tests feed
 * literal text together with a base URL. The transport test starts a loopback HttpServer on a free
 * port, serves a playlist and a 403 route, and stops the server in finally.
 */
package org.example.aurora.iptv

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress

class M3uTest {
    @Test
    fun groupsTitlesAndRelativeUrls() {
        // The name is the text after the first comma past the attributes, so "Canal, Um" keeps its
        // own comma. #EXTGRP gives the group for the entry that follows it.
        val channels = parseM3u(
            """
            #EXTM3U
            #EXTINF:-1 tvg-name="Um" tvg-logo="https://logos.example/1.png" group-title="Notícias",Canal, Um
            live/1.ts
            #EXTINF:-1,Dois
            #EXTGRP:Desporto
            https://tv.example/2.ts
            #EXTINF:-1,Sem grupo
            ftp://tv.example/3.ts
            orphan.ts
            """.trimIndent(),
            "https://tv.example/lists/main.m3u",
        )
        // The ftp entry yields no channel, and neither does orphan.ts, which has no #EXTINF before
        // it.
        assertEquals(listOf("Canal, Um", "Dois"), channels.map { it.name })
        // A relative path resolves against the list's directory, replacing main.m3u.
        assertEquals("https://tv.example/lists/live/1.ts", channels[0].url)
        assertEquals(listOf("Notícias", "Desporto"), channels.map { it.group })
        assertEquals("https://logos.example/1.png", channels[0].logo)
        assertEquals(iptvId(channels[1].url), channels[1].id)
    }

    @Test
    fun notAListOrAnHlsStreamIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { parseM3u("<html>") }
        assertThrows(IllegalArgumentException::class.java) {
            // An #EXTM3U header is not enough on its own; a list carrying #EXT-X-TARGETDURATION is
            // refused.
            parseM3u("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg.ts", "https://tv.example/x.m3u8")
        }
        // With no base URL, a list whose entry is a relative path is refused.
        assertThrows(IllegalArgumentException::class.java) { parseM3u("#EXTM3U\n#EXTINF:-1,Sem base\nlive/1.ts") }
    }
}

class XtreamTest {
    private val account = IptvPlaylist("x", "Conta", "xtream", "https://iptv.example:8443", "ana", "s3gredo")

    @Test
    fun authenticationNeedsAnActiveUser() {
        assertTrue(Json.parseToJsonElement("""{"user_info":{"auth":"1","status":"active"}}""").xtreamAuthenticated())
        assertFalse(Json.parseToJsonElement("""{"user_info":{"auth":"0","status":"Active"}}""").xtreamAuthenticated())
        // Both fields must pass, so an expired status fails even with auth "1". A JSON array,
        // which has no user_info, gives false rather than an error.
        assertFalse(Json.parseToJsonElement("""{"user_info":{"auth":"1","status":"Expired"}}""").xtreamAuthenticated())
        assertFalse(Json.parseToJsonElement("[]").xtreamAuthenticated())
    }

    @Test
    fun requestsAndChannels() {
        // Credentials and action go as query parameters on player_api.php under the account
        // address, with the port kept.
        assertEquals(
            "https://iptv.example:8443/player_api.php?username=ana&password=s3gredo&action=get_live_streams",
            account.xtreamRequest("get_live_streams").toString(),
        )
        // An address that already carries a query string is refused.
        assertThrows(IllegalArgumentException::class.java) { account.copy(address = "https://iptv.example/?a=1").xtreamRequest() }
        // A non-numeric stream_id ("x1") drops its entry. An empty name becomes "Canal <id>", and
        // an entry without category_id goes to "Outros".
        val channels = parseXtreamChannels(
            Json.parseToJsonElement("""[{"stream_id":7,"name":"Sete","category_id":"1"},{"stream_id":"x1","name":"Mau"},{"stream_id":8,"name":""}]"""),
            Json.parseToJsonElement("""[{"category_id":"1","category_name":"Filmes"}]"""),
            account,
        )
        assertEquals(listOf("Sete", "Canal 8"), channels.map { it.name })
        // Stream URLs take the form live/<username>/<password>/<id>.m3u8 under the address.
        assertEquals("https://iptv.example:8443/live/ana/s3gredo/7.m3u8", channels[0].url)
        assertEquals(listOf("Filmes", "Outros"), channels.map { it.group })
    }
}

class IptvTransportTest {
    @Test
    fun plainHttpNeedsConsentThenReadsTheList() = runBlocking<Unit> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/list.m3u") { exchange ->
            val body = "\uFEFF#EXTM3U\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/denied") { exchange -> exchange.sendResponseHeaders(403, -1); exchange.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The default transport throws IptvHttpConsentRequired for a plain http URL.
            val refused = runCatching { IptvTransport().request("$base/list.m3u".toHttpUrl()) }.exceptionOrNull()
            assertTrue(refused is IptvHttpConsentRequired && refused.httpConsentRequired())
            // A client made with iptvHttpClient(true) may read plain http.
            assertEquals("#EXTM3U\n", IptvTransport(iptvHttpClient(true)).request("$base/list.m3u".toHttpUrl()))
            val denied = runCatching { IptvTransport(iptvHttpClient(true)).request("$base/denied".toHttpUrl()) }.exceptionOrNull()
            // A 403 becomes an error whose message starts with the provider-refused text.
            assertTrue(denied!!.message!!.startsWith("O fornecedor recusou o acesso"))
            // A URL with user info either throws or returns null from iptvUrl.
            assertNull(runCatching { iptvUrl("https://u:p@tv.example/") }.getOrNull())
        } finally {
            server.stop(0)
        }
    }
}
