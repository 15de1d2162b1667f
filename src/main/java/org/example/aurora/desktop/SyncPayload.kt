/*
 * Sends a library sync payload for one profile and returns the JSON reply.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.JsonObject

internal class SyncPayload(
    private val member: MemberClient,
    private val credential: String,
    private val profileId: String,
) {
    suspend fun sync(payload: JsonObject): JsonObject {
        check(member.token == credential && member.profileId == profileId)
        return member.request("v1/profiles/$profileId/library/sync", payload, credential)
            .also { check(member.token == credential && member.profileId == profileId) }
    }
}
