/*
 * Checks TorrentRequest.from on streams and magnet URLs, and when public trackers are added.
 */
package org.example.aurora.player

import org.example.aurora.addons.Stream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TorrentRequestTest {
    private val h = "0123456789abcdef0123456789abcdef01234567"

    @Test
    fun suppliedTrackerKeptAndNoPublicTrackersAdded() {
        // The upper-case hash is lowered. Of the sources, only the tracker: entry survives,
        // without its prefix.
        val stream = Stream(infoHash = h.uppercase(), fileIdx = 2, sources = listOf("tracker:http://127.0.0.1:6969/announce", "dht:$h"))
        val request = TorrentRequest.from(stream)!!.withPublicTrackers(true)
        assertEquals(TorrentRequest(h, 2, listOf("http://127.0.0.1:6969/announce")), request)
        // The tracker is URL-encoded into the magnet's tr parameter.
        assertEquals("magnet:?xt=urn:btih:$h&tr=http%3A%2F%2F127.0.0.1%3A6969%2Fannounce", request.magnet)
    }

    @Test
    fun publicTrackersOnlyWhenEnabledAndNoneGiven() {
        val bare = TorrentRequest(h, null, emptyList())
        assertEquals(TorrentRequest.PUBLIC_TRACKERS, bare.withPublicTrackers(true).trackers)
        // With public trackers disabled, the request comes back equal and unchanged.
        assertEquals(bare, bare.withPublicTrackers(false))
    }

    @Test
    fun magnetUrlGivesHashAndOnlyValidTrackers() {
        val url = "magnet:?xt=urn:btih:${h.uppercase()}&dn=x&tr=udp%3A%2F%2F127.0.0.1%3A1337&tr=ftp%3A%2F%2F127.0.0.1%2Fa&tr=http%3A%2F%2Fu%3Ap%40127.0.0.1%2Fa"
        // The udp tracker stays; the ftp tracker and the http one with user info are dropped.
        assertEquals(TorrentRequest(h, null, listOf("udp://127.0.0.1:1337")), TorrentRequest.from(Stream(url = url)))
    }

    @Test
    fun invalidHashesRefused() {
        // Each of these is refused: a 39-character hash, non-hex letters, an infoHash that
        // disagrees with the magnet's hash, and a negative fileIdx.
        assertNull(TorrentRequest.from(Stream(infoHash = h.dropLast(1))))
        assertNull(TorrentRequest.from(Stream(infoHash = "g".repeat(40))))
        assertNull(TorrentRequest.from(Stream(infoHash = h, url = "magnet:?xt=urn:btih:${"f".repeat(40)}")))
        assertNull(TorrentRequest.from(Stream(infoHash = h, fileIdx = -1)))
    }
}
