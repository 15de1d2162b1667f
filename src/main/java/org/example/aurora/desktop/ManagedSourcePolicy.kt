/*
 * Filters source choices by asking the member service which torrent hashes are ignored, keeping
 * the checked and blocked hashes for the life of the policy. Only torrent sources have a hash, so
 * other choices always pass. The policy is bound to the token and profile seen at construction,
 * and each request sends that stored token.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice

class ManagedSourcePolicy(
    private val member: MemberClient,
) {
    private val credential = member.token
    private val profile = member.profileId
    private val checked = mutableSetOf<String>()
    private val blocked = mutableSetOf<String>()

    // Fails once the member's token or profile differs from the one this policy was created for.
    private fun owns() = check(member.token == credential && member.profileId == profile)
    private fun hashOf(choice: SourceChoice) = (choice.source as? ResolvedSource.Torrent)?.request?.hash

    suspend fun filter(choices: List<SourceChoice>): List<SourceChoice> {
        owns()
        // Only hashes not checked before are sent, so a repeat call with the same choices makes no
        // request.
        val missing = choices.mapNotNull { hashOf(it) }.distinct().filterNot(checked::contains)
        // For example, 450 new hashes go out as three requests of 200, 200 and 50.
        missing.chunked(200).forEach { batch ->
            val response = member.request(
                "v1/ignored-torrents/check",
                buildJsonObject { put("hashes", JsonArray(batch.map(::JsonPrimitive))) },
                credential,
            )
            blocked += response.getValue("hashes").jsonArray.map { it.jsonPrimitive.content }
            owns()
            // A batch counts as checked only after the session check passes.
            checked += batch
        }
        owns()
        return choices.filterNot { hashOf(it)?.let(blocked::contains) == true }
    }
}

/** The choices the member service does not ignore, checked under the member's current session. */
internal suspend fun managedChoices(member: MemberClient, choices: List<SourceChoice>): List<SourceChoice> =
    ManagedSourcePolicy(member).filter(choices)
