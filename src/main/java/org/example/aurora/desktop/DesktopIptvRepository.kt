/*
 * Keeps an IPTV library on disk as JSON encrypted with Windows DPAPI, and rebuilds playlists by
 * fetching their sources. read and save run on the IO dispatcher and enforce size caps on both
 * sides of the encryption. toggleFavorite flips one channel id and persists the result through
 * save. refresh returns a new playlist copy and leaves saving it to the caller.
 */
package org.example.aurora.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.example.aurora.addons.protocolJson
import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.IptvLibrary
import org.example.aurora.iptv.IptvPlaylist
import org.example.aurora.iptv.IptvTransport
import org.example.aurora.iptv.iptvHttpClient
import org.example.aurora.iptv.iptvUrl
import org.example.aurora.iptv.parseM3u
import org.example.aurora.iptv.parseXtreamChannels
import org.example.aurora.iptv.xtreamAuthenticated
import org.example.aurora.iptv.xtreamRequest

class DesktopIptvRepository(private val path: Path) {
    suspend fun read(): IptvLibrary = withContext(Dispatchers.IO) {
        // A missing file is not an error: the caller gets an empty default library.
        if (!Files.exists(path)) return@withContext IptvLibrary()
        // Stored file may not exceed 64 MiB
        require(Files.size(path) <= 67_108_864L)
        protocolJson.decodeFromString(
            IptvLibrary.serializer(),
            String(
                Crypt32Util.cryptUnprotectData(Files.readAllBytes(path)),
                Charsets.UTF_8,
            ),
        )
    }

    suspend fun save(value: IptvLibrary) {
        withContext(Dispatchers.IO) {
            val channels = value.lists.sumOf { it.channels.size }
            // Counts are checked before serializing: three lists of 15,000 channels give 45,000
            // and are rejected even though there are only three lists.
            require(
                value.lists.size <= 20 &&
                    channels <= 40_000,
            )
            val bytes = protocolJson.encodeToString(IptvLibrary.serializer(), value)
                .toByteArray(Charsets.UTF_8)
            // Serialized library may not exceed 60 MiB
            require(bytes.size <= 62_914_560)
            // The encrypted bytes are larger than the plaintext, and this cap is below the 64 MiB
            // read cap.
            atomicWrite(path, Crypt32Util.cryptProtectData(bytes))
        }
    }

    /**
     * Adds the channel to the favourites, or removes it when it is one, and saves the result.
     */
    suspend fun toggleFavorite(library: IptvLibrary, channel: IptvChannel): IptvLibrary {
        val favorites = if (channel.id in library.favorites) library.favorites - channel.id else library.favorites + channel.id
        // The saved copy is returned so the caller can replace its own unchanged instance.
        return library.copy(favorites = favorites).also { save(it) }
    }

    suspend fun refresh(list: IptvPlaylist): IptvPlaylist = withContext(Dispatchers.IO) {
        // Whether plain HTTP is accepted is decided per playlist through allowHttp.
        val transport = IptvTransport(iptvHttpClient(list.allowHttp))
        // Kinds other than these two throw IllegalStateException with the message below.
        when (list.kind) {
            "m3u" -> list.copy(
                channels = parseM3u(transport.request(iptvUrl(list.address)), list.address),
            )

            "xtream" -> {
                // The request without an action checks the account first, so categories and
                // streams are fetched only after that check passes.
                val profile = protocolJson.parseToJsonElement(
                    transport.request(list.xtreamRequest()),
                )
                require(profile.xtreamAuthenticated()) {
                    "A conta IPTV não está ativa ou os dados estão incorretos."
                }
                val categories = transport.request(list.xtreamRequest(action = "get_live_categories"))
                val streams = transport.request(list.xtreamRequest(action = "get_live_streams"))
                list.copy(
                    channels = parseXtreamChannels(
                        protocolJson.parseToJsonElement(streams),
                        protocolJson.parseToJsonElement(categories),
                        list,
                    ),
                )
            }

            else -> error("Importa novamente o ficheiro para atualizar esta lista.")
        }
    }
}
