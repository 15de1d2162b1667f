package org.example.aurora.addons

object AuroraEndpoints {
    const val PUBLIC_ORIGIN = "https://hub.example"
    const val SERVICE_ORIGIN = "https://secure.hub.example"
    const val PUBLIC_ATLAS = "$PUBLIC_ORIGIN/aurora/atlas/manifest.json"
    const val PRIVATE_ATLAS = "$SERVICE_ORIGIN/aurora/atlas/manifest.json"
    const val SERVICE_MANIFEST = "$SERVICE_ORIGIN/aurora/service/manifest.json"

    // Origins of earlier deployments, kept so stored addons pointing at them can be migrated.
    private val formerOrigins = setOf(
        "https://old-tunnel-one.example",
        "https://old-tunnel-two.example",
    )
    val catalogUrls =
        (formerOrigins.map { "$it/aurora/atlas/manifest.json" } + PUBLIC_ATLAS + PRIVATE_ATLAS).toSet()
    private val serviceUrls = (formerOrigins.map { "$it/aurora/service/manifest.json" } + SERVICE_MANIFEST).toSet()

    // Managed sessions use the private catalog, all others the public one.
    fun catalog(managed: Boolean): String = if (managed) PRIVATE_ATLAS else PUBLIC_ATLAS

    // Returns the key followed by the same key under every other known catalog URL.
    fun catalogKeyAliases(key: String): List<String> {
        // Keys look like "<catalog url>|<credential>". A key without a known catalog prefix has no
        // aliases.
        val origin = catalogUrls.firstOrNull { key.startsWith("$it|") } ?: return listOf(key)
        // The credential keeps its leading "|", so appending it to another catalog URL rebuilds a
        // well-formed key.
        val credential = key.removePrefix(origin)
        return listOf(key) + (catalogUrls - origin).map { "$it$credential" }
    }

    // Rewrites known stale endpoints while keeping the other addon properties; an addon whose
    // new URL is already present is dropped, and duplicate URLs are removed.
    fun migrate(addons: List<Addon>, managed: Boolean): List<Addon> {
        val result = ArrayList<Addon>(addons.size)
        for (addon in addons) {
            val replacement = when (addon.manifest.id) {
                "org.example.aurora.catalog" -> {
                    // Any known catalog URL, current or former, becomes the catalog for this
                    // session type.
                    if (addon.url in catalogUrls) catalog(managed) else {
                        if (addon.manifest.id == "org.example.aurora.members" && addon.url in serviceUrls) SERVICE_MANIFEST else addon.url
                    }
                }
                "org.example.aurora.members" -> if (addon.url in serviceUrls) SERVICE_MANIFEST else addon.url
                else -> addon.url
            }
            val candidate = if (replacement == addon.url) addon else {
                // This checks the input list rather than the result, so an existing addon at the
                // target URL wins even if it comes later.
                if (addons.any { it.url == replacement }) null else addon.copy(url = replacement)
            }
            if (candidate != null) {
                result += candidate
            }
        }
        // Among addons with the same URL, the first one in input order is kept.
        return result.distinctBy { it.url }
    }
}
