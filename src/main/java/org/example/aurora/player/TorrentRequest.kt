/*
 * Turns an add-on stream into a torrent request and rebuilds a magnet link from it. from reads the
 * hash and trackers from the stream's magnet URL query, infoHash and "tracker:" sources, then
 * validates them. Any failed check or decode error gives null instead of an exception.
 * withPublicTrackers can then add default trackers before magnet is read.
 */
package org.example.aurora.player

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import org.example.aurora.addons.Stream

data class TorrentRequest(
    val hash: String,
    val fileIndex: Int?,
    val trackers: List<String>,
) {
    val magnet: String
        get() =
            "magnet:?xt=urn:btih:$hash${
                trackers.joinToString("") {
                    "&tr=${URLEncoder.encode(it, "UTF-8")}"
                }
            }"

    /**
     * Fills in defaults only when the list is empty, so any tracker taken from the stream keeps
     * the public ones out.
     */
    fun withPublicTrackers(enabled: Boolean) =
        if (enabled && trackers.isEmpty()) {
            copy(trackers = PUBLIC_TRACKERS)
        } else {
            this
        }

    companion object {
        val PUBLIC_TRACKERS =
            listOf(
                "udp://tracker.opentrackr.org:1337/announce",
                "udp://open.demonii.com:1337/announce",
                "udp://tracker.torrent.eu.org:451/announce",
            )

        fun from(stream: Stream): TorrentRequest? =
            runCatching {
                require((stream.fileIdx ?: 0) >= 0)
                val params =
                    if (stream.url?.startsWith("magnet:?") == true) {
                        require(stream.url.length <= 8192)
                        // A pair with no '=' gets an empty value.
                        stream.url.substringAfter('?').split('&').map {
                            URLDecoder.decode(
                                it.substringBefore('='),
                                "UTF-8",
                            ) to
                                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                        }
                    } else {
                        emptyList()
                    }
                val identities = params.filter { it.first == "xt" }.map { it.second }
                require(identities.size <= 1)
                // infoHash wins over the xt value, and with neither the whole parse returns null.
                val hash =
                    stream.infoHash
                        ?: identities.singleOrNull()?.removePrefix("urn:btih:")
                        ?: return null
                require(hash.matches(Regex("[a-fA-F0-9]{40}")))
                // When both sources exist they must name the same hash, ignoring case.
                require(identities.isEmpty() || identities.single().equals("urn:btih:$hash", true))
                val trackers =
                    (
                        params.filter { it.first == "tr" }.map { it.second } +
                            stream.sources.filter { it.startsWith("tracker:") }
                                .map { it.removePrefix("tracker:") }
                    ).distinct().filter { value ->
                        runCatching {
                            val uri = URI(value)
                            // A value that URI cannot parse counts as rejected, as do ones with
                            // user info or a fragment.
                            value.length <= 2048 &&
                                uri.scheme in listOf("https", "http", "udp") &&
                                uri.host != null &&
                                uri.userInfo == null &&
                                uri.fragment == null
                        }.getOrDefault(false)
                    }.take(12)
                // Magnet trackers come before source trackers, so after distinct they fill the 12
                // slots first.
                TorrentRequest(hash.lowercase(), stream.fileIdx, trackers)
            }.getOrNull()
    }
}
