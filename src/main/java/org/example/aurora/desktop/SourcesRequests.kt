package org.example.aurora.desktop

import kotlinx.serialization.json.JsonObject
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.ProvenIdentity

/**
 * The member-service calls behind a title's sources. Each is sent only while the member still
 * holds the credential and profile it was started for, so signing out or switching profile
 * silences it.
 */
internal object SourcesRequests {
    suspend fun request(
        client: MemberClient,
        credential: String?,
        profileId: String?,
        path: String,
        data: JsonObject? = null,
        params: Map<String, String> = emptyMap(),
    ): JsonObject {
        check(credential != null && client.token == credential && client.profileId == profileId)
        return client.request(path, data, credential, params)
    }
}

/** A GET with [body] as its query, under the given credential and profile. */
internal suspend fun request(member: MemberClient, credential: String, profile: String, path: String, body: Map<String, String>): JsonObject =
    SourcesRequests.request(member, credential, profile, path, params = body)

/** Proven sources per quality; without a credential and profile there are none to ask for. */
internal suspend fun provenSourcesOrEmpty(
    item: Meta,
    video: Video,
    client: MemberClient,
    credential: String?,
    profileId: String?,
): Map<String, List<ProvenIdentity>> =
    if (credential == null || profileId == null) emptyMap() else fetchAllSources(item, video, client, credential, profileId)

/**
 * The title as the member service keys it: type and IMDb id (or the add-on id), plus season and
 * episode for an episode, e.g. "movie:tt22084616" or "series:tt0944947:1:2".
 */
internal fun titleIdentity(meta: Meta, video: Video?): String {
    val id = meta.imdb_id?.takeIf { it.matches(Regex("tt[0-9]+")) } ?: meta.id
    return if (video?.season != null && video.episode != null) "${meta.type}:$id:${video.season}:${video.episode}" else "${meta.type}:$id"
}
