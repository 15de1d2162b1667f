/*
 * Asks the member service for proven 1080p sources of one fixed title and reports whether any
 * source matches the configured hash at file index 0.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class LocalReferenceProvenCheck(
    private val member: MemberClient,
    private val config: LocalReferenceConfig,
) {
    suspend operator fun invoke(): Boolean {
        val sources = member.request(
            path = "v1/proven-sources",
            query = mapOf("titleId" to "movie:tt22084616", "quality" to "1080p"),
        ).getValue("sources").jsonArray
        return sources.any { entry ->
            val source = entry.jsonObject
            source["hash"]?.jsonPrimitive?.content == config.value("hash") &&
                source["fileIndex"]?.jsonPrimitive?.int == 0
        }
    }
}
