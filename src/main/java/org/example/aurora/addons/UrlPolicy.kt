/*
 * Checks add-on URLs and derives resource request URLs from an add-on's manifest URL. request
 * validates the add-on's URL in manifest mode, then swaps its final manifest.json segment for
 * resource, type and id segments.
 */
package org.example.aurora.addons

import java.net.URLEncoder

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class UrlPolicy(private val debug: Boolean) {
    fun validate(raw: String, manifest: Boolean = false): HttpUrl {
        require(raw.length <= 8192)
        val url = raw.toHttpUrl()
        require(url.username.isEmpty() && url.password.isEmpty() && url.fragment == null && (!manifest || url.query == null))
        // Plain HTTP passes only in debug mode and only to the three listed local hosts.
        require(url.isHttps || (debug && url.scheme == "http" && url.host in setOf("10.0.2.2", "127.0.0.1", "localhost")))
        if (manifest) require(url.pathSegments.last() == "manifest.json")
        return url
    }

    fun request(addon: Addon, resource: String, type: String, id: String, args: Map<String, String> = emptyMap()): HttpUrl {
        require(id !in listOf(".", "..") && type !in listOf(".", "..") && addon.enabled && addon.manifest.supports(resource, type, id))
        if (resource == "catalog") require(addon.manifest.catalogs.first { it.id == id && it.type == type }.accepts(args))
        val base = validate(addon.url, true)
        return base.newBuilder().removePathSegment(base.pathSize - 1).addPathSegment(resource).addPathSegment(type).apply {
            if (args.isEmpty()) addPathSegment("$id.json") else {
                addPathSegment(id)
                val query = args.entries.joinToString("&") { "${it.key.enc()}=${it.value.enc()}" }
                // With args {genre: Sci Fi} the segment becomes genre=Sci%20Fi.json; adding it as
                // encoded keeps enc's %20 escapes from being escaped again.
                addEncodedPathSegment("$query.json")
            }
        }.build()
    }

    private fun String.enc() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
