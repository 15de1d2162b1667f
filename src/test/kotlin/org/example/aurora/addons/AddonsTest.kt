/*
 * Exercises the addon protocol model. It covers manifest validation and capability queries,
 * catalog argument checks, URL policy for manifests and resource requests, and `AddonClient` reply
 * filtering through a stubbed transport. It also covers how Torrentio manifest URLs expand into
 * variants. The shared fixtures are one movie catalog and a manifest whose resources mix the plain
 * string form with the object form.
 */
package org.example.aurora.addons

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Its genre allows only two options, skip takes any value and search is optional. The tests below
 * rely on these declarations.
 */
private val movies = Catalog(
    "top", "movie", "Top",
    listOf(Extra("genre", options = listOf("Drama", "Comédia")), Extra("skip"), Extra("search", isRequired = false)),
)

/**
 * The stream resource is the object form, limited to type movie and ids starting with "tt". The
 * catalog and meta entries are bare strings, so they follow the manifest's types.
 */
private fun manifest(version: String = "1.0.0", catalogs: List<Catalog> = listOf(movies)) = Manifest(
    id = "org.example.test", version = version, name = "Teste", description = "",
    types = listOf("movie", "series"),
    resources = listOf(
        JsonPrimitive("catalog"),
        buildJsonObject {
            put("name", "stream")
            put("types", buildJsonArray { add(JsonPrimitive("movie")) })
            put("idPrefixes", buildJsonArray { add(JsonPrimitive("tt")) })
        },
        JsonPrimitive("meta"),
    ),
    catalogs = catalogs,
)

private val addon = Addon("https://addons.example/test/manifest.json", manifest())

class ManifestTest {
    @Test
    fun validManifestValidatesAndAnswersWhatItSupports() {
        val valid = manifest().validate()
        // A series stream and a "kitsu:" id both fail the stream resource's own limits. A series
        // catalog fails because "top" is declared only for movie.
        assertTrue(valid.supports("stream", "movie", "tt123"))
        assertFalse(valid.supports("stream", "series", "tt123"))
        assertFalse(valid.supports("stream", "movie", "kitsu:1"))
        assertTrue(valid.supports("catalog", "movie", "top"))
        assertFalse(valid.supports("catalog", "series", "top"))
        assertTrue(valid.supports("meta", "series", "anything"))
        // Capabilities come back in the order the resources are listed.
        assertEquals(listOf("catalog", "stream", "meta"), valid.capabilities())
    }

    @Test
    fun invalidManifestsAreRefused() {
        // Refuses a two-part version, a catalog type ("channel") missing from the manifest types,
        // and two catalogs sharing id and type even with different names.
        assertThrows(IllegalArgumentException::class.java) { manifest(version = "1.0").validate() }
        assertThrows(IllegalArgumentException::class.java) {
            manifest(catalogs = listOf(Catalog("top", "channel"))).validate()
        }
        assertThrows(IllegalArgumentException::class.java) {
            manifest(catalogs = listOf(movies, movies.copy(name = "Outro"))).validate()
        }
    }
}

class CatalogTest {
    @Test
    fun argumentsMustBeDeclaredAndWithinOptions() {
        assertTrue(movies.accepts(emptyMap()))
        assertTrue(movies.accepts(mapOf("genre" to "Drama", "skip" to "100")))
        // "Terror" is not among the genre options and "year" is not declared, so each is refused.
        // A required extra must be present.
        assertFalse(movies.accepts(mapOf("genre" to "Terror")))
        assertFalse(movies.accepts(mapOf("year" to "2020")))
        val required = Catalog("search", "movie", extra = listOf(Extra("search", isRequired = true)))
        assertFalse(required.accepts(emptyMap()))
        assertTrue(required.accepts(mapOf("search" to "x")))
    }
}

class UrlPolicyTest {
    @Test
    fun onlyHttpsUnlessDebugOnLoopback() {
        assertEquals("https", UrlPolicy(false).validate("https://addons.example/manifest.json", true).scheme)
        assertThrows(IllegalArgumentException::class.java) { UrlPolicy(false).validate("http://127.0.0.1/manifest.json") }
        assertThrows(IllegalArgumentException::class.java) { UrlPolicy(true).validate("http://addons.example/manifest.json") }
        assertEquals("127.0.0.1", UrlPolicy(true).validate("http://127.0.0.1:8080/manifest.json", true).host)
        // A URL carrying user info is refused.
        assertThrows(IllegalArgumentException::class.java) { UrlPolicy(false).validate("https://u:p@addons.example/x") }
        assertThrows(IllegalArgumentException::class.java) { UrlPolicy(false).validate("https://addons.example/other.json", true) }
    }

    @Test
    fun resourceUrlsSitBesideManifestWithEncodedArguments() {
        val policy = UrlPolicy(false)
        // The resource path replaces manifest.json beside it: stream/movie/tt1.json.
        assertEquals(
            "https://addons.example/test/stream/movie/tt1.json",
            policy.request(addon, "stream", "movie", "tt1").toString(),
        )
        // Extras join as key=value pairs with "&" in the given order, each percent-encoded. "é"
        // becomes %C3%A9, a space %20 and "/" %2F, so a value cannot add path segments.
        assertEquals(
            "https://addons.example/test/catalog/movie/top/genre=Com%C3%A9dia&search=a%20b%2Fc.json",
            policy.request(addon, "catalog", "movie", "top", mapOf("genre" to "Comédia", "search" to "a b/c")).toString(),
        )
        // Refuses an undeclared resource, a disabled addon and a genre outside the catalog's
        // options.
        assertThrows(IllegalArgumentException::class.java) { policy.request(addon, "subtitles", "movie", "tt1") }
        assertThrows(IllegalArgumentException::class.java) { policy.request(addon.copy(enabled = false), "stream", "movie", "tt1") }
        assertThrows(IllegalArgumentException::class.java) {
            policy.request(addon, "catalog", "movie", "top", mapOf("genre" to "Terror"))
        }
    }
}

class AddonClientTest {
    /**
     * The stub transport ignores its second argument and answers from the requested URL alone.
     */
    private fun client(reply: (HttpUrl) -> String) =
        AddonClient(UrlPolicy(false), transport = { url, _ -> reply(url) })

    @Test
    fun catalogKeepsOnlyValidItemsOfTheCatalogTypeOnce() = runBlocking<Unit> {
        // Of five metas, only "Um" and "Três" survive. The second tt1 is a duplicate, tt2 is a
        // series in a movie catalog and one has an empty id. The http poster is cleared to null.
        val page = client {
            """{"metas":[{"id":"tt1","type":"movie","name":"Um","poster":"http://insecure.example/p.jpg"},
               {"id":"tt1","type":"movie","name":"Repetido"},{"id":"tt2","type":"series","name":"Série"},
               {"id":"","type":"movie","name":"Sem id"},{"id":"tt3","type":"movie","name":"Três"}],"nextSkip":100}"""
        }.catalogPage(addon, movies, mapOf("skip" to "0"))
        assertEquals(listOf("Um", "Três"), page.metas.map { it.name })
        assertEquals(null, page.metas.first().poster)
        assertEquals(100, page.nextSkip)
    }

    @Test
    fun metaOfAnotherTitleIsRefused() = runBlocking<Unit> {
        val failures = mutableListOf<String>()
        // The failure callback receives the stage name, here "metadata".
        val client = AddonClient(UrlPolicy(false), failure = { stage, _, _ -> failures += stage },
            transport = { _, _ -> """{"meta":{"id":"tt9","type":"movie","name":"Outro"}}""" })
        // The reply describes tt9 while tt1 was asked for, so the call throws.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.meta(addon, "movie", "tt1") } }
        assertEquals(listOf("metadata"), failures)
    }

    @Test
    fun streamsAndSubtitlesReplies() = runBlocking<Unit> {
        val streams = client {
            """{"streams":[{"name":"1080p","title":"Filme","infoHash":"ABC","fileIdx":2,
               "behaviorHints":{"videoSize":123},"sources":["tracker:http://127.0.0.1/announce"]},
               {"url":"https://cdn.example/v.mp4","subtitles":[{"url":"https://cdn.example/pt.srt","lang":"por"}]}]}"""
        }.streams(addon, "movie", "tt1")
        assertEquals("ABC", streams[0].infoHash)
        assertEquals(2, streams[0].fileIdx)
        assertEquals(listOf("tracker:http://127.0.0.1/announce"), streams[0].sources)
        assertEquals("por", streams[1].subtitles.single().lang)
        // Sixty nested arrays are refused as too deep before any stream is read.
        val overDeep = client { "[".repeat(60) + "]".repeat(60) }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { overDeep.streams(addon, "movie", "tt1") } }
    }
}

class TorrentioExpansionTest {
    /**
     * The manifest id and host are Torrentio's, and the path holds providers and qualityfilter
     * options.
     */
    private val torrentio = Addon(
        "https://torrentio.strem.fun/providers=yts,thepiratebay|qualityfilter=cam/manifest.json",
        manifest().copy(id = "com.stremio.torrentio.addon"),
    )

    @Test
    fun oneQueryExpandsIntoQualityVariants() {
        // Six variant manifest URLs come out. Each keeps "cam" at the head of its quality filter,
        // and three name only thepiratebay as provider. None repeats the original URL.
        val variants = torrentioExpansion(torrentio, "movie", "tt1").map { it.url }
        assertEquals(6, variants.size)
        assertTrue(variants.all { it.contains("qualityfilter=cam,") && it.endsWith("/manifest.json") })
        assertEquals(3, variants.count { it.contains("providers=thepiratebay") && !it.contains("yts") })
        assertTrue(variants.none { it == torrentio.url })
    }

    @Test
    fun otherAddonsOrHostsAreNotExpanded() {
        // Expansion is empty for another addon id, another host, or a path without the providers
        // option.
        assertTrue(torrentioExpansion(addon, "movie", "tt1").isEmpty())
        assertTrue(torrentioExpansion(torrentio.copy(url = "https://mirror.example/manifest.json"), "movie", "tt1").isEmpty())
        assertTrue(torrentioExpansion(torrentio.copy(url = "https://torrentio.strem.fun/sizefilter=big/manifest.json"), "movie", "tt1").isEmpty())
    }
}
