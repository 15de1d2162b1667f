/*
 * Wraps one proven-source fetch in a 1,500 ms limit and pairs the result with its quality label.
 */
package org.example.aurora.desktop

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.ProvenIdentity
import org.example.aurora.player.SourceQuality

// A timeout or failure leaves that quality's list empty; other cancellations propagate.
suspend fun fetchWithTimeout(
    quality: SourceQuality,
    meta: Meta,
    video: Video,
    member: MemberClient,
    credential: String,
    profile: String,
): Pair<String, List<ProvenIdentity>> {
    val identities = try {
        withTimeout(1_500) { fetchProvenSources(meta, video, quality, member, credential, profile) }
    } catch (error: CancellationException) {
        // This clause must come before the Exception catch, because cancellations are Exceptions
        // and would otherwise be swallowed, hiding a cancel of the parent.
        if (error !is TimeoutCancellationException) throw error
        emptyList()
    } catch (e: Exception) {
        // Any other error, such as a parse failure, is dropped without being reported.
        emptyList()
    }
    return quality.label to identities
}
