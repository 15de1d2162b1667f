package org.example.aurora.desktop

import kotlinx.coroutines.coroutineScope
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.ProvenIdentity

/**
 * coroutineScope returns only after every child launched by sourcesServicesScope finishes.
 */
internal suspend fun sourcesServices1(
    item: Meta,
    video: Video,
    client: MemberClient,
    credential: String?,
    profileId: String?,
): Map<String, List<ProvenIdentity>> = coroutineScope {
    sourcesServicesScope(item, video, client, credential, profileId)
}
