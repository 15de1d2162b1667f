/*
 * Fetches the audio library for this item and video from the member service and turns it into
 * dubbed source choices through the first enabled addon.
 */
package org.example.aurora.desktop

import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.dubbedChoices

internal suspend fun fetchDubbedChoices(
    item: Meta,
    video: Video,
    installation: Installation,
    client: MemberClient,
    credential: String?,
    profileId: String?,
): List<SourceChoice> {
    val audioLibrary = SourcesRequests.request(
        client, credential, profileId, "v1/audio-library",
        params = mapOf("titleId" to titleIdentity(item, video)),
    )
    // Throws when no addon is enabled, because first has no fallback.
    val audioAddon = installation.addons.first { it.enabled }
    return dubbedChoices(audioLibrary, audioAddon)
}
