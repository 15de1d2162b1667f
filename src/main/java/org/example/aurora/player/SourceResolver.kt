/*
 * Turns an item into playable source choices. Each enabled addon gets one stream ID, taken from
 * the video or meta ID or a normalized IMDb ID. resolve then classifies every returned stream as
 * external, torrent, direct or unsupported. discover adds supplemental expansion queries on top of
 * these direct results and caches their answers by request URL, type and ID. It passes the batches
 * to loadExpandedSourceBatches, which merges duplicates with sourceDiscoveryKey and
 * preferNormalSource.
 */
package org.example.aurora.player

import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Stream
import org.example.aurora.addons.Video
import org.example.aurora.addons.discoveryStep
import org.example.aurora.addons.isolated
import org.example.aurora.addons.torrentioExpansion

/**
 * For two choices with the same key, a normal row displaces a supplemental one; in every other
 * pairing the row already held is kept.
 */
fun preferNormalSource(existing: SourceChoice, incoming: SourceChoice) =
    if (existing.supplemental && !incoming.supplemental) incoming else existing

/**
 * True when any enabled addon can serve the item, either as the channel addon supporting a channel
 * meta, or through stream support for meta.id or an IMDb ID of the form tt plus digits.
 */
fun hasCompatibleSource(addons: List<Addon>, meta: Meta): Boolean = addons.any { addon ->
    addon.enabled && (
        (meta.type == "channel" && addon.manifest.id == "com.linvo.stremiochannels" &&
            addon.manifest.supports("meta", meta.type, meta.id)) ||
            listOfNotNull(meta.id, meta.imdb_id?.takeIf { it.matches(Regex("tt[0-9]+")) })
                .any { addon.manifest.supports("stream", meta.type, it) }
        )
}

class SourceResolver(private val client: AddonClient) {
    private val expansionCache = SourceExpansionCache<List<Stream>>()

    suspend fun discover(
        addons: List<Addon>,
        meta: Meta,
        video: Video?,
        publish: suspend (rows: List<SourceChoice>, failed: Int, phaseComplete: Boolean, initComplete: Boolean) -> Unit,
    ) {
        // Pesquisa complementar: fonte original, fonte consultada e o ID usado
        data class Query(val original: Addon, val request: Addon, val id: String)

        // The publish wrapper reads this flag at each call, so rows published before
        // onInitialComplete fires carry false and later ones carry true.
        var initComplete = false
        // Resolve os IDs das fontes ativas.
        val allowed = addons.filter { it.enabled }
        // Addons supporting none of the candidate IDs map to null; they stay in providers, where
        // choices returns no rows and zero failures for them, and they get no expansion queries.
        val ids = allowed.associateWith { addon -> streamId(addon, meta, video) }
        
        // Prepara as queries complementares (chama as expandidoras se houver)
        val queriesByOrigin = ids.mapValues { (addon, id) ->
            id?.let { streamId ->
                torrentioExpansion(addon, meta.type, streamId).map { request ->
                    Query(original = addon, request = request, id = streamId)
                }
            }.orEmpty()
        }

        // Resultados complementares já guardados em memória para a fonte
        fun cachedChoices(origin: Addon): List<SourceChoice> = queriesByOrigin[origin].orEmpty().flatMap { query ->
            expansionCache.get("${query.request.url}|${meta.type}|${query.id}").orEmpty().map { stream ->
                SourceChoice(origin, stream, resolve(stream), supplemental = true)
            }
        }

        // Each provider's first batch already includes supplemental rows cached from earlier runs,
        // so those rows show before any expansion query is sent.
        loadExpandedSourceBatches(
            providers = ids.keys.toList(),
            load = { addon ->
                val direct = choices(listOf(addon), meta, video)
                (direct.first + cachedChoices(addon)) to direct.second
            },
            expansions = { addon -> queriesByOrigin[addon].orEmpty() },
            expand = { query ->
                val key = "${query.request.url}|${meta.type}|${query.id}"
                discoveryStep("expansion", "Pesquisa complementar · ${query.original.manifest.name}") {
                    expansionCache.get(key)?.let { cached ->
                        discoveryStep("cache", "Resultados complementares em memória") { cached }
                    } ?: client.streams(query.request, meta.type, query.id).also {
                        // Empty answers are stored with 30 000 instead of 300 000, so a source
                        // that returned nothing is asked again sooner.
                        expansionCache.put(key, it, if (it.isEmpty()) 30_000L else 5 * 60_000L)
                    }
                }.map { stream -> SourceChoice(query.original, stream, resolve(stream), supplemental = true) }
            },
            key = ::sourceDiscoveryKey,
            onInitialComplete = { initComplete = true },
            merge = ::preferNormalSource,
            publish = { rows, failed, phaseComplete -> publish(rows, failed, phaseComplete, initComplete) },
        )
    }

    private fun streamId(addon: Addon, meta: Meta, video: Video?): String? {
        val primary = video?.id ?: meta.id
        val imdb = meta.imdb_id?.takeIf { it.matches(Regex("tt[0-9]+")) }?.let { id ->
            when {
                meta.type == "movie" -> id
                video?.season != null && video.episode != null -> "$id:${video.season}:${video.episode}"
                else -> null
            }
        }
        // Candidates are tried in order, first the video ID or meta ID and then the IMDb ID; for
        // season 1, episode 2 of tt123 the second candidate is tt123:1:2, and distinct drops it
        // when it equals the first.
        return listOf(primary, imdb).filterNotNull().distinct().firstOrNull {
            addon.manifest.supports("stream", meta.type, it)
        }
    }

    /**
     * The checks run in a fixed order. An external URL decides the result even when it fails
     * validation, and torrents come next. A plain URL is used only when no proxy headers are
     * required.
     */
    fun resolve(stream: Stream): ResolvedSource = when {
        stream.externalUrl != null -> stream.externalUrl.takeIf(::safe)?.let(ResolvedSource::External)
            ?: ResolvedSource.Unsupported

        stream.infoHash != null || stream.url?.startsWith("magnet:") == true -> {
            TorrentRequest.from(stream)?.let { torrent ->
                ResolvedSource.Torrent(torrent, stream.subtitles.filter { safe(it.url) })
            } ?: ResolvedSource.Unsupported
        }

        stream.behaviorHints?.containsKey("proxyHeaders") == true -> ResolvedSource.Unsupported
        else -> stream.url?.takeIf(::safe)?.let {
            ResolvedSource.Direct(url = it, subtitles = stream.subtitles.filter { s -> safe(s.url) })
        } ?: ResolvedSource.Unsupported
    }

    private fun safe(url: String): Boolean = runCatching { client.policy.validate(url) }.isSuccess

    suspend fun choices(addons: List<Addon>, meta: Meta, video: Video?): Pair<List<SourceChoice>, Int> = supervisorScope {
        if (meta.type == "channel" && video != null) {
            val youtube = addons.firstOrNull {
                it.enabled && it.manifest.id == "com.linvo.stremiochannels" && it.manifest.supports("meta", meta.type, meta.id)
            }
            val id = video.id.substringAfterLast(':')
            // Only a yt_id: video whose last segment is exactly 11 letters, digits, underscores or
            // hyphens becomes a single external choice with zero failures.
            if (youtube != null && video.id.startsWith("yt_id:") && Regex("[A-Za-z0-9_-]{11}").matches(id)) {
                val url = "https://www.youtube.com/watch?v=$id"
                return@supervisorScope listOf(SourceChoice(youtube, Stream(name = "YouTube", externalUrl = url), ResolvedSource.External(url))) to 0
            }
        }
        // Consulta todas as fontes ativas simultaneamente.
        val calls = addons.asSequence().filter { it.enabled }.mapNotNull { addon ->
            val id = streamId(addon, meta, video) ?: return@mapNotNull null
            async { isolated { client.streams(addon, meta.type, id).map { SourceChoice(addon, it, resolve(it)) } } }
        }.toList()
        val outcomes = calls.awaitAll()
        val rows = outcomes.flatMap { it.getOrDefault(emptyList()) }
        // Rows come only from successful calls, in addon order; failed counts calls that ended in
        // failure, not addons skipped for lacking an ID.
        val failed = outcomes.count { it.isFailure }
        rows to failed
    }
}
