/*
 * Runs provenSourcesOrEmpty inside its own coroutine scope and returns its map of proven
 * identities, keyed by quality.
 */
package org.example.aurora.desktop

import kotlinx.coroutines.coroutineScope
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.ProvenIdentity

/**
 * coroutineScope returns only after every child launched by provenSourcesOrEmpty finishes.
 */
internal suspend fun collectProvenSources(
    item: Meta,
    video: Video,
    client: MemberClient,
    credential: String?,
    profileId: String?,
): Map<String, List<ProvenIdentity>> = coroutineScope {
    // An exception from this call propagates out of the scope to the caller.
    provenSourcesOrEmpty(item, video, client, credential, profileId)
}
