/*
 * Checks that the manifest is an HTTPS manifest.json URL and that url shares its scheme, host,
 * port and directory.
 */
package org.example.aurora.access

import okhttp3.HttpUrl

fun serviceCredentialAllowed(url: HttpUrl, manifest: HttpUrl): Boolean =
    manifest.scheme == "https" && manifest.encodedPath.endsWith("/manifest.json") &&
        url.scheme == manifest.scheme && url.host == manifest.host && url.port == manifest.port &&
        url.encodedPath.startsWith(manifest.encodedPath.removeSuffix("manifest.json"))
