/*
 * Fans out one proven-source request per quality and gathers the results into a map keyed by
 * quality label.
 */
package org.example.aurora.desktop

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.ProvenIdentity
import org.example.aurora.player.SourceQuality

// Fetch every quality concurrently, each request under its own timeout.
suspend fun fetchAllSources(
    meta: Meta,
    video: Video,
    member: MemberClient,
    credential: String,
    profile: String,
): Map<String, List<ProvenIdentity>> = coroutineScope {
    // coroutineScope waits for every child; pairs keep entries order, so a repeated label would
    // keep the last value.
    SourceQuality.entries
        .map { quality -> async { fetchWithTimeout(quality, meta, video, member, credential, profile) } }
        .awaitAll()
        .toMap()
}
