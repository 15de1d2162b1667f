/*
 * Posts the title identity and quality label to the proven-sources endpoint and parses the
 * returned hash and file-index pairs.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.player.ProvenIdentity
import org.example.aurora.player.SourceQuality

// Fetch up to 2 (hash, fileIndex) identities for one requested quality.
suspend fun fetchProvenSources(
    meta: Meta,
    video: Video,
    quality: SourceQuality,
    member: MemberClient,
    credential: String,
    profile: String,
): List<ProvenIdentity> {
    val body = mapOf(
        "titleId" to titleIdentity(meta, video),
        "quality" to quality.label,
    )
    val obj = request(member, credential, profile, "v1/proven-sources", body = body)
    // A missing key or a wrongly typed value throws here, and fetchWithTimeout turns that into an
    // empty list; entries past the first two are never parsed.
    return obj.getValue("sources").jsonArray.take(2).map {
        val item = it.jsonObject
        ProvenIdentity(
            hash = item.getValue("hash").jsonPrimitive.content,
            fileIndex = item.getValue("fileIndex").jsonPrimitive.int,
        )
    }
}
