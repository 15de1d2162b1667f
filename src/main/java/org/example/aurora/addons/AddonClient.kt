/*
 * Fetches addon manifests, catalogs, metadata, streams and subtitles over HTTP and decodes them
 * with protocolJson. Each public call builds its URL through the UrlPolicy, reads the body via
 * get, decodes it, then caps or cleans the result. Around each call, observed passes failures to
 * the failure callback with a stage name and addon id, then rethrows them. get either hands off to
 * the injected transport or makes an OkHttp call, and both paths enforce a byte limit and a JSON
 * depth check.
 */
package org.example.aurora.addons

import java.util.concurrent.CancellationException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.example.aurora.diagnostics.HttpFailure

// Failures surface as Results; cancellation still propagates.
suspend fun <T> isolated(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only Exception subclasses become failures, including HttpFailure and require errors;
        // Throwables that are not Exceptions, such as Errors, still escape.
        Result.failure(e)
    }

/**
 * The default client follows no redirects, stores no cookies and caps a whole call at 12 s. bearer
 * may supply a token per URL, and a non-null transport replaces the OkHttp path entirely.
 */
class AddonClient(
    val policy: UrlPolicy,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .build(),
    private val bearer: (HttpUrl) -> String? = { null },
    private val failure: (stage: String, source: String, error: Throwable) -> Unit = { _, _, _ -> },
    private val transport: (suspend (url: HttpUrl, limit: Int) -> String)? = null,
) {
    // The source is reported as "unknown" because no manifest id exists yet. The body is capped at
    // 256 * 1024 = 262,144 bytes. The stored URL is the validated, trimmed form, and enabled and
    // installed keep their defaults.
    suspend fun preview(url: String): Addon = observed("addon_manifest", "unknown") {
        val clean = policy.validate(url.trim(), true)
        val text = get(clean, 256 * 1024)
        val manifest = protocolJson.decodeFromString(Manifest.serializer(), text).validate()
        Addon(clean.toString(), manifest)
    }

    // Drops everything from the page except its cleaned metas.
    suspend fun catalog(addon: Addon, catalog: Catalog, args: Map<String, String>): List<Meta> =
        catalogPage(addon, catalog, args).metas

    suspend fun catalogPage(
        addon: Addon,
        catalog: Catalog,
        args: Map<String, String>,
    ): CatalogResponse = observed("catalog", addon.manifest.id) {
        // Checks only this catalog's own extras, whereas regionalArgs looks across every catalog
        // in the manifest.
        val regional = catalog.extra.any { it.name == "region" }
        val url = policy.request(
            addon,
            "catalog",
            catalog.type,
            catalog.id,
            if (regional) regionalArgs(addon, args) else args,
        )
        // Uses get's default limit of 2,097,152 bytes.
        val response = protocolJson.decodeFromString(
            CatalogResponse.serializer(),
            get(url),
        )
        // Only the first 200 entries are considered, so with 250 entries of which 10 are invalid,
        // at most 190 survive. Entries must match the catalog type and have a non-blank id and
        // name. Duplicates by (type, id) keep their first occurrence.
        response.copy(
            metas = response.metas.take(200)
                .filter { it.type == catalog.type && it.id.isNotBlank() && it.name.isNotBlank() }
                .distinctBy { it.type to it.id }
                .map(::sanitize),
        )
    }

    suspend fun meta(addon: Addon, type: String, id: String, season: Int? = null): Meta =
        observed("metadata", addon.manifest.id) {
            // The season argument is forwarded only for this one manifest id; for any other addon
            // the season is ignored.
            val args = if (season != null && addon.manifest.id == "org.example.aurora.catalog") {
                mapOf("season" to season.toString())
            } else emptyMap()
            val url = policy.request(addon, "meta", type, id, regionalArgs(addon, args))
            val item = protocolJson.decodeFromString(
                MetaResponse.serializer(),
                get(url),
            ).meta
            // A response for a different id or type throws IllegalArgumentException, which
            // observed reports under "metadata".
            require(item.id == id && item.type == type)
            sanitize(item)
        }

    private fun regionalArgs(addon: Addon, args: Map<String, String>): Map<String, String> {
        val regional = addon.manifest.catalogs.any { catalog ->
            catalog.extra.any { it.name == "region" }
        }
        // Map plus replaces any caller-supplied "region" with cinemaCountry(), so {region=X}
        // becomes {region=cinemaCountry()}.
        return if (regional) args + ("region" to cinemaCountry()) else args
    }

    // Images that fail policy.validate become null rather than rejecting the item. Text is
    // truncated, videos are capped at 1,000, and a runtime outside 1..1,440 is dropped.
    private fun sanitize(meta: Meta): Meta =
        meta.copy(
            name = meta.name.take(300),
            poster = meta.poster?.takeIf { runCatching { policy.validate(it) }.isSuccess },
            background = meta.background?.takeIf { runCatching { policy.validate(it) }.isSuccess },
            description = meta.description.take(20_000),
            videos = meta.videos.take(1_000).map { video ->
                video.copy(
                    title = video.title.take(300),
                    thumbnail = video.thumbnail?.takeIf { runCatching { policy.validate(it) }.isSuccess },
                    overview = video.overview.take(2_000),
                    runtime = video.runtime?.takeIf { it in 1..1_440 },
                )
            },
        )

    // Streams are capped at 100 but are not filtered or passed through sanitize.
    suspend fun streams(addon: Addon, type: String, id: String): List<Stream> =
        observed("sources", addon.manifest.id) {
            val url = policy.request(addon, "stream", type, id)
            protocolJson.decodeFromString(
                StreamResponse.serializer(),
                get(url),
            ).streams.take(100)
        }

    suspend fun subtitles(
        addon: Addon,
        type: String,
        id: String,
        args: Map<String, String>,
    ): List<Subtitle> = observed("subtitles", addon.manifest.id) {
        // The args go to the policy unchanged; no region is added here.
        val url = policy.request(addon, "subtitles", type, id, args)
        protocolJson.decodeFromString(
            SubtitleResponse.serializer(),
            get(url),
        ).subtitles.take(100)
    }

    private suspend fun <T> observed(
        stage: String,
        source: String,
        block: suspend () -> T,
    ): T = try {
        // Returns or throws whatever discoveryStep does with the block; this wrapper only adds
        // reporting.
        discoveryStep(stage, source, block)
    } catch (error: Exception) {
        // Timeouts are reported; plain cancellation is not.
        if (error !is CancellationException || error is TimeoutCancellationException) {
            failure(stage, source, error)
        }
        // The original exception is rethrown unchanged, so callers still see the cancellation or
        // failure.
        throw error
    }

    private suspend fun get(url: HttpUrl, limit: Int = 2_097_152): String =
        withContext(Dispatchers.IO) {
            // When a transport is set, no bearer header is added. Its errors and the require
            // failures below reach callers without the IOException wrapping used on the OkHttp
            // path.
            transport?.let { relay ->
                val text = withTimeout(12_000) { relay(url, limit) }
                // The limit is measured in the UTF-8 bytes of the returned string, not in
                // characters.
                require(text.toByteArray().size <= limit)
                validateJsonDepth(text)
                return@withContext text
            }
            suspendCancellableCoroutine { continuation ->
                val request = Request.Builder().url(url).header("Accept", "application/json")
                bearer(url)?.let { token ->
                    request.header("Authorization", "Bearer $token")
                }
                val call = http.newCall(request.build())
                // Cancelling the coroutine cancels the in-flight call so the request does not keep
                // running.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // The callback can arrive after cancellation; this check skips
                            // resuming a continuation that is no longer active.
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    IOException("Addon unavailable", e),
                                )
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                val text = response.use { current ->
                                    if (!current.isSuccessful) throw HttpFailure(current.code)
                                    val body = requireNotNull(current.body)
                                    // An unknown length (-1) passes; a declared length over the
                                    // limit fails before any byte is read.
                                    require(body.contentLength() <= limit)
                                    val output = ByteArrayOutputStream()
                                    val input = body.byteStream()
                                    val buffer = ByteArray(8192)
                                    // Reads at most limit + 1 bytes so an oversized body is detected.
                                    while (output.size() <= limit) {
                                        // Each read asks for at most limit + 1 minus what is
                                        // buffered. With limit 262,144 and that many bytes already
                                        // read, one more byte is requested; if it arrives, the
                                        // size becomes 262,145 and the loop ends.
                                        val read = input.read(
                                            buffer,
                                            0,
                                            minOf(buffer.size, limit + 1 - output.size()),
                                        )
                                        // -1 means the end of the stream, so bodies at or under
                                        // the limit exit here.
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                    }
                                    val bytes = output.toByteArray()
                                    // Only fails when that extra probe byte was actually read.
                                    require(bytes.size <= limit)
                                    // Malformed UTF-8 sequences are replaced rather than rejected;
                                    // the depth check then runs on the decoded text.
                                    String(bytes, Charsets.UTF_8).also(::validateJsonDepth)
                                }
                                // response.use has already closed the body by the time the result
                                // is delivered.
                                if (continuation.isActive) {
                                    continuation.resume(text)
                                }
                            } catch (error: Exception) {
                                // Every exception from reading, size checks or HttpFailure
                                // surfaces as IOException("Invalid addon response") with the
                                // original error as its cause.
                                if (continuation.isActive) {
                                    continuation.resumeWithException(
                                        IOException("Invalid addon response", error),
                                    )
                                }
                            }
                        }
                    },
                )
            }
        }
}
