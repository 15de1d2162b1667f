@file:JvmName("IptvPlaybackBridgeKt")

package org.example.aurora.desktop

fun rewriteHlsAttributes(line: String, route: (String) -> String): String {
    val regex = Regex("""(?i)URI\s*=\s*(?:"([^"]+)"|'([^']+)')""")
    // Any URI= without a non-empty quoted value fails, so no attribute is left unrouted.
    require(Regex("""(?i)URI\s*=""").findAll(line).count() == regex.findAll(line).count()) { "Malformed HLS URL attribute" }
    // Single-quoted values come back double-quoted.
    return regex.replace(line) { "URI=\"${route(it.groupValues[1].ifEmpty { it.groupValues[2] })}\"" }
}
