/*
 * Runs a loopback HTTP proxy that lets a player fetch IPTV streams through local URLs. route
 * stores each upstream URL in routes under an id and returns a local path behind a random token.
 * The handler looks the id up, fetches the upstream with OkHttp, and either streams the bytes back
 * or, for an HLS playlist, rewrites its URLs into further routes. In-flight calls are kept in
 * calls so close can cancel them, and consentRequired is set when a failure reports
 * httpConsentRequired.
 */
package org.example.aurora.desktop

import com.sun.net.httpserver.HttpServer
import java.io.PushbackInputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Request
import org.example.aurora.iptv.httpConsentRequired
import org.example.aurora.iptv.iptvHttpClient
import org.example.aurora.iptv.iptvId
import org.example.aurora.iptv.iptvUrl
import org.example.aurora.iptv.readIptvText

/**
 * The default client clears the overall call timeout so long streams are not cut off, while a
 * 20-second read timeout still ends a stalled upstream.
 */
class IptvPlaybackBridge(
    address: String,
    allowHttp: Boolean,
    private val http: okhttp3.OkHttpClient = iptvHttpClient(allowHttp)
        .newBuilder().callTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
        .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS).build()
) : java.io.Closeable {
    /**
     * Six daemon threads serve the server, so at most six exchanges run at once and the pool never
     * keeps the JVM alive.
     */
    private val executor = java.util.concurrent.Executors.newFixedThreadPool(6) { r ->
        Thread(r, "aurora-iptv").apply { isDaemon = true }
    }
    private val server = HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = this@IptvPlaybackBridge.executor
    }
    private val routes = ConcurrentHashMap<String, String>()
    private val calls = java.util.concurrent.ConcurrentHashMap.newKeySet<Call>()
    @Volatile var consentRequired = false
        private set
    @Volatile private var closed = false
    /**
     * Random path prefix: only requests under /token/ reach the handler.
     */
    private val token = java.util.UUID.randomUUID().toString()
    val url: String

    init {
        url = route(address)
        server.createContext("/$token/") { exchange ->
            var call: Call? = null
            try {
                // Both a closed bridge and other methods throw here, and the catch answers 502.
                require(!closed && exchange.requestMethod in listOf("GET", "HEAD"))
                val id = exchange.requestURI.path.removePrefix("/$token/")
                val upstream = routes[id] ?: error("Unknown route")
                val request = Request.Builder().url(iptvUrl(upstream)).apply {
                    // Only ranges like bytes=100- or bytes=0-499 are forwarded; suffix or
                    // multi-ranges are dropped, so upstream sends the whole resource.
                    exchange.requestHeaders.getFirst("Range")?.let { if (Regex("bytes=[0-9]+-[0-9]*").matches(it)) header("Range", it) }
                }.build()
                call = http.newCall(request).also { calls.add(it) }
                call.execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful) {
                        exchange.sendResponseHeaders(response.code, -1)
                        return@use
                    }
                    // Up to 16 bytes are peeked and pushed back, so the later read still starts at
                    // byte zero; a shorter body just unreads fewer bytes.
                    val input = PushbackInputStream(body.byteStream(), 16)
                    val head = input.readNBytes(16)
                    input.unread(head)
                    // A playlist is recognised by its header or by the upstream content type
                    val hls = String(head, Charsets.UTF_8).removePrefix("\uFEFF").startsWith("#EXTM3U") ||
                        response.header("Content-Type").orEmpty().contains("mpegurl", true)
                    if (hls) {
                        // Every URL in the playlist is replaced by a local route through this bridge
                        val rewritten = input.readIptvText().lineSequence().joinToString("\n") { line ->
                            when { line.isBlank() -> line
                                !line.startsWith('#') -> route(response.request.url.resolve(line.trim())?.toString() ?: error("Invalid HLS URL"))
                                else -> rewriteHlsAttributes(line) { route(response.request.url.resolve(it)?.toString() ?: error("Invalid HLS URL")) }
                            }
                        }.toByteArray(Charsets.UTF_8)
                        exchange.responseHeaders.set("Content-Type", "application/vnd.apple.mpegurl")
                        exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else rewritten.size.toLong())
                        if (exchange.requestMethod != "HEAD") exchange.responseBody.use { it.write(rewritten) }
                    } else {
                        response.header("Content-Type")?.let { exchange.responseHeaders.set("Content-Type", it) }
                        response.header("Content-Range")?.let { exchange.responseHeaders.set("Content-Range", it) }
                        // An unknown length (-1) or zero becomes 0, which HttpServer sends
                        // chunked; HEAD sends -1 for no body.
                        exchange.sendResponseHeaders(response.code, if (exchange.requestMethod == "HEAD") -1 else body.contentLength().takeIf { it > 0L } ?: 0L)
                        if (exchange.requestMethod != "HEAD") exchange.responseBody.use { input.copyTo(it, 65536) }
                    }
                }
            } catch (error: Exception) {
                if (error.httpConsentRequired()) consentRequired = true
                // runCatching, because headers may already be sent when streaming fails.
                runCatching { exchange.sendResponseHeaders(502, -1) }
            } finally { call?.let { calls.remove(it); it.cancel() }; exchange.close() }
        }
        server.start()
    }

    private fun route(url: String): String {
        // iptvUrl runs before storing, so a URL it throws on is never added.
        iptvUrl(url)
        val id = iptvId(url)
        // Re-routing an existing id is allowed even at the 40000 limit, since it adds no entry.
        check(routes.size < 40000 || routes.containsKey(id)) { "IPTV route limit" }
        routes[id] = url
        return "http://127.0.0.1:${server.address.port}/$token/$id"
    }
    /**
     * closed is set first so new exchanges fail, then upstream calls are cancelled before the
     * server and threads stop.
     */
    override fun close() { closed = true; calls.forEach { it.cancel() }; server.stop(0); executor.shutdownNow(); routes.clear() }
}

fun rewriteHlsAttributes(line: String, route: (String) -> String): String {
    val regex = Regex("""(?i)URI\s*=\s*(?:"([^"]+)"|'([^']+)')""")
    // Each URI= must have a non-empty quoted value; an unquoted or empty one makes the counts
    // differ and throws.
    require(Regex("""(?i)URI\s*=""").findAll(line).count() == regex.findAll(line).count()) { "Malformed HLS URL attribute" }
    // Single quotes become double, e.g. URI='key.bin' becomes URI="<routed URL>"; group 1 is empty
    // when the single-quoted form matched.
    return regex.replace(line) { "URI=\"${route(it.groupValues[1].ifEmpty { it.groupValues[2] })}\"" }
}
