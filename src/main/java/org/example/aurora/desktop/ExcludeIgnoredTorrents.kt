/*
 * Drops torrent sources whose hash the member service reports as ignored, keeping other rows and
 * hashless torrents in their original order. Distinct hashes are checked in batches, and all
 * returned hashes are pooled into one set.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice

/** Filters the player's final candidates by the ignored-hash check. */
internal suspend fun excludeIgnoredTorrents(
    rows: List<SourceChoice>,
    client: MemberClient,
    credential: String?,
    profileId: String?,
): List<SourceChoice> {
    val verdicts = rows.mapNotNull { (it.source as? ResolvedSource.Torrent)?.request?.hash }
        .distinct()
        .let { hashes ->
            buildSet {
                // At most 200 hashes go in each request; with no hashes, no request is made and
                // every row survives.
                for (chunk in hashes.chunked(200)) {
                    val reply = SourcesRequests.request(
                        client, credential, profileId, "v1/ignored-torrents/check",
                        buildJsonObject { put("hashes", JsonArray(chunk.map { JsonPrimitive(it) })) },
                    )
                    // A reply lacking a "hashes" key throws.
                    addAll(reply.getValue("hashes").jsonArray.map { it.jsonPrimitive.content })
                }
            }
        }
    return rows.filter { it.run { (source as? ResolvedSource.Torrent)?.request?.hash !in verdicts } }
}
