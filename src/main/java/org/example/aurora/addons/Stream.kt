package org.example.aurora.addons

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One playable source from an add-on's stream reply; everything but the label may be absent.
 */
@Serializable
data class Stream(
    val name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val url: String? = null,
    val externalUrl: String? = null,
    val infoHash: String? = null,
    val fileIdx: Int? = null,
    val behaviorHints: JsonObject? = null,
    val sources: List<String> = emptyList(),
    val subtitles: List<Subtitle> = emptyList()
)
