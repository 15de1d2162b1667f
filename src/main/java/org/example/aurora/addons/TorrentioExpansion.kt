/*
 * Derives alternative Torrentio addon entries from one configured addon, each variant limited to a
 * single quality and optionally to one provider. The addon URL is checked strictly. Its optional
 * config path segment is then parsed into '|'-separated key=value filters. Each variant copies
 * those filters, rewrites qualityfilter, and rebuilds the URL path. Any unexpected URL or filter
 * makes the whole result an empty list.
 */
package org.example.aurora.addons

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun torrentioExpansion(addon: Addon, type: String, id: String): List<Addon> {
    if (!addon.enabled || addon.manifest.id != "com.stremio.torrentio.addon" ||
        type !in setOf("movie", "series") || !addon.manifest.supports("stream", type, id)
    ) return emptyList()
    val url = addon.url.toHttpUrlOrNull()
        ?: return emptyList()
    val valid = url.isHttps && url.host == "torrentio.strem.fun" && url.port == 443 &&
            url.query == null && url.fragment == null && url.username.isEmpty() &&
            url.password.isEmpty()
    val segments = url.pathSegments
    // Only "/manifest.json" or "/<config>/manifest.json" paths are accepted.
    if (!valid || segments.lastOrNull() != "manifest.json" || segments.size !in 1..2) return emptyList()
    val filters = LinkedHashMap<String, String>()
    if (segments.size == 2) {
        for (entry in segments.first().split('|')) {
            val pair = entry.split('=', limit = 2)
            // An unknown key, an entry without '=', or a repeated key rejects the whole addon,
            // because put returns the earlier value for duplicates.
            if (pair.size != 2 || pair[0] !in setOf(
                    "providers", "qualityfilter", "sizefilter", "language", "sort", "limit"
                ) || filters.put(pair[0], pair[1]) != null
            ) return emptyList()
        }
    }
    // Parses a size such as "2.5GB" into gigabytes; null if it is malformed or not positive.
    fun gigabytes(value: String): Double? {
        val match = Regex("([0-9]+(?:\\.[0-9]+)?)(GB|MB|TB)", RegexOption.IGNORE_CASE)
            .matchEntire(value) ?: return null
        val amount = match.groupValues[1].toDoubleOrNull() ?: return null
        if (!amount.isFinite() || amount <= 0) return null
        // For example, "512MB" gives 512 / 1024 = 0.5.
        return amount * when (match.groupValues[2].uppercase(Locale.ROOT)) {
            "TB" -> 1024.0
            "MB" -> 1 / 1024.0
            else -> 1.0
        }
    }
    val excluded = filters["qualityfilter"]?.split(',')?.filter(String::isNotEmpty).orEmpty()
    // If the user already excludes "4k", only 720p and 1080p variants are built.
    val qualities = listOf("720p", "1080p", "4k").filter { it !in excluded }
    // True when no providers filter exists, because null != false.
    val tpb = filters["providers"]?.split(',')?.contains("thepiratebay") != false
    val qualityFilters = listOf("4k", "1080p", "720p", "480p", "other", "scr", "cam", "unknown")
    val sizes = filters["sizefilter"]?.split(',')
    // Size values are only validated here, as one or two parseable sizes, and are kept unchanged
    // in every variant.
    if (sizes != null && (sizes.size !in 1..2 || sizes.any { gigabytes(it) == null })) return emptyList()
    fun variant(quality: String, torrentOnly: Boolean): Addon {
        val next = LinkedHashMap(filters)
        // For quality "1080p" with "cam" excluded, this gives cam,4k,720p,480p,other,scr,unknown.
        next["qualityfilter"] = (excluded + qualityFilters.filter { it != quality })
            .distinct().joinToString(",")
        if (torrentOnly) next["providers"] = "thepiratebay"
        // Drops manifest.json and any old config segment so the new config segment can be appended
        // before manifest.json.
        val builder = url.newBuilder().removePathSegment(segments.lastIndex)
        if (segments.size == 2) builder.removePathSegment(0)
        return addon.copy(
            url = builder.addPathSegment(next.entries.joinToString("|") { "${it.key}=${it.value}" })
                .addPathSegment("manifest.json").build().toString()
        )
    }
    // Variants whose URL repeats another one or equals the original addon URL are dropped. At most
    // three qualities times two provider modes can come out.
    return (qualities.map { variant(it, false) } + if (tpb) {
        qualities.map { variant(it, true) }
    } else {
        emptyList()
    })
        .distinctBy(Addon::url).filterNot { it.url == addon.url }.take(9)
}
