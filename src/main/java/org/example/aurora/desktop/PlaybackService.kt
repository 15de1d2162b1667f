/*
 * Builds and sends the server-side records for one playback session: activity updates, diagnostic
 * reports, user problem reports, audio observations, source trials, subtitle preferences and admin
 * ignore requests. Callers set the mutable source, file and metrics fields as playback proceeds,
 * and each payload builder reads them at call time. Every request passes through send, which sends
 * nothing unless the session still belongs to the member token and profile captured at
 * construction. Background calls swallow failures and request timeouts, while problem, ignore and
 * subtitlePreferences surface failures through check.
 */
package org.example.aurora.desktop

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.Video
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.SourceTrialDelivery
import org.example.aurora.player.audioInventoryPayload
import org.example.aurora.player.audioObservationQueue
import org.example.aurora.player.sourceQuality

class PlaybackService(
    private val member: MemberClient,
    private val meta: Meta,
    private val video: Video?,
    managed: Boolean
) {
    /**
     * A null credential means owns() is false for the whole life of this object, so every send and
     * report is skipped when managed is false.
     */
    private val credential = if (managed) member.token else null
    private val profile = member.profileId
    /**
     * Shared by activity and report so server records from one session can be grouped; it is
     * generated once per instance.
     */
    val playbackId = UUID.randomUUID().toString()
    /**
     * Incremented before each activity payload, so the first update carries sequence 1.
     */
    private val sequence = AtomicLong()

    var source: SourceChoice? = null
    /**
     * Positional: index 0 is a numeric file index, index 1 a file name and index 2 a byte count,
     * as read by the builders below; any may be missing.
     */
    var file: Array<String> = emptyArray()
    /**
     * Merged under each report's own metrics; report's values win on duplicate keys.
     */
    var playbackMetrics: Map<String, Number> = emptyMap()
    var decoderMetrics: Map<String, Number> = emptyMap()
    private var trial: SourceTrialDelivery? = null

    /**
     * Takes the choice and file explicitly rather than reading the fields; the ownership test runs
     * now, and the queued send repeats it when it runs.
     */
    fun queueObservedAudio(choice: SourceChoice, file: Array<String>, languages: List<String>) {
        if (!owns())
            return
        val payload = audioInventoryPayload(
            titleIdentity(meta, video),
            meta.name,
            meta.originalLanguage,
            choice,
            file,
            languages
        ) ?: return
        // Only the send is deferred to the queue; the payload is built immediately from the
        // current meta and video.
        audioObservationQueue.offer { send("v1/audio-library", payload) }
    }

    /**
     * Returns silently when no source is chosen or the payload builder yields null.
     */
    suspend fun observeAudio(languages: List<String>) {
        val choice = source ?: return
        val payload = audioInventoryPayload(
            titleIdentity(meta, video),
            meta.name,
            meta.originalLanguage,
            choice,
            file,
            languages
        ) ?: return
        try {
            send("v1/audio-library", payload)
        } catch (e: CancellationException) {
            // Only a request timeout is tolerated; real cancellation propagates.
            if (e !is TimeoutCancellationException) throw e
        } catch (_: Exception) {
        }
    }

    /**
     * Only torrent sources with a known quality label and a numeric file index start a trial;
     * otherwise the previous trial, if any, is kept.
     */
    suspend fun beginTrial() {
        val switchSource = (source?.source as? ResolvedSource.Torrent) ?: return
        val choice = source?.stream ?: return
        val quality = sourceQuality(choice)?.label ?: return
        val fileIndex = file.getOrNull(0)?.toIntOrNull() ?: return
        val begin = buildJsonObject {
            put("titleId", titleIdentity(meta, video))
            put("quality", quality)
            put("hash", switchSource.request.hash)
            put("fileIndex", fileIndex)
            put("title", meta.name.take(200))
            put("fileName", (file.getOrNull(1) ?: "").take(250))
        }
        // The three lambdas supply a millisecond clock, the begin request returning the server
        // trial id, and the result request returning whether the server answered ok true.
        val delivery = SourceTrialDelivery(
            { System.nanoTime() / 1_000_000 },
            { send("v1/source-trials", begin)?.get("id")?.jsonPrimitive?.content },
            { id, outcome, played, margin, startMs ->
                val payload = buildJsonObject {
                    put("outcome", outcome)
                    put("playedMs", played)
                    // Clamps margin to 0..10000 and startMs to 0..300000 (five minutes) before
                    // sending.
                    put("margin", margin.coerceIn(0.0, 10_000.0))
                    put("startMs", startMs.coerceIn(0L, 300_000L))
                }
                send("v1/source-trials/$id", payload)?.get("ok")?.jsonPrimitive?.booleanOrNull == true
            }
        )
        // Stored before begin() so trialResult can reach this delivery even while begin is still
        // suspended.
        trial = delivery
        delivery.begin()
    }

    /**
     * Returns false when no trial was started.
     */
    suspend fun trialResult(outcome: String, played: Long, margin: Double, startMs: Long) =
        trial?.result(outcome, played, margin, startMs) ?: false

    /**
     * The token and profile are compared live, so signing out or switching profile after
     * construction stops all further sends.
     */
    private fun owns(): Boolean =
        credential != null &&
            member.token == credential &&
            member.profileId == profile

    /**
     * Read by ignore, which depends on the torrent cast this property guarantees.
     */
    val canIgnore: Boolean
        get() = owns() && member.role == "admin" &&
            source?.source is ResolvedSource.Torrent

    val canRecommendSubtitles: Boolean
        get() = owns() && member.role == "admin"

    /**
     * Example: hash "ABC123" with file ["2", "movie.mkv"] gives
     * "v1/subtitle-preferences/abc123/2"; a non-torrent source or non-numeric index gives null.
     */
    val subtitlePreferencePath: String?
        get() {
            val hash = (source?.source as? ResolvedSource.Torrent)
                ?.request?.hash
                ?.lowercase()
                ?: return null
            val fileIndex = file.getOrNull(0)?.toIntOrNull() ?: return null
            return "v1/subtitle-preferences/$hash/$fileIndex"
        }

    /**
     * Null data reads preferences; non-null data writes them and requires admin rights, otherwise
     * check throws IllegalStateException.
     */
    suspend fun subtitlePreferences(data: JsonObject? = null): JsonObject? {
        val path = subtitlePreferencePath ?: return null
        check(data == null || canRecommendSubtitles)
        return send(path, data)
    }

    /**
     * Uses the plain title truncation, not safe(), and omits episode, file name and subtitle file
     * when absent.
     */
    fun subtitleContext(sub: Subtitle) = buildJsonObject {
        put("title", meta.name.take(300))
        put("titleId", meta.imdb_id ?: meta.id)
        video?.let { put("episode", "${it.season}:${it.episode}") }
        file.getOrNull(1)?.let { put("fileName", it.take(300)) }
        put("subtitleId", sub.id.take(300))
        put("subtitleLanguage", sub.lang.take(35))
        put("subtitleUrl", sub.url.take(2_000))
        sub.subtitleFileName?.let { put("subtitleFile", it.take(300)) }
    }

    /**
     * Embedded tracks have no URL, so the id is the track number prefixed with "embedded:".
     */
    fun embeddedSubtitleContext(id: Int, language: String) = buildJsonObject {
        put("title", meta.name.take(300))
        put("titleId", meta.imdb_id ?: meta.id)
        video?.let { put("episode", "${it.season}:${it.episode}") }
        file.getOrNull(1)?.let { put("fileName", it.take(300)) }
        put("subtitleId", "embedded:$id")
        put("subtitleLanguage", language.take(35))
    }

    /**
     * Fails by exception: check throws when not permitted or when send returns null, including
     * when ownership is lost mid-call.
     */
    suspend fun ignore(reason: String) {
        check(canIgnore)
        val torrent = source!!.source as ResolvedSource.Torrent
        // A blank file name falls back to the title.
        val fileName = file.getOrNull(1)?.takeIf { it.isNotBlank() }
        val payload = buildJsonObject {
            put("hash", torrent.request.hash.lowercase())
            put("title", meta.name.take(200))
            put("fileName", fileName?.take(250) ?: meta.name.take(250))
            put("reason", reason.take(500))
        }
        check(send("v1/admin/ignored-torrents", payload) != null)
    }

    /**
     * withTimeout throws TimeoutCancellationException after three seconds; callers that tolerate
     * failure catch only that kind of cancellation.
     */
    private suspend fun send(path: String, data: JsonObject?) =
        if (!owns()) null else withTimeout(3_000) {
            member.request(path, data, credential)
        }

    /**
     * Position and duration are clamped to 0..604800000 ms, which is seven days; errors and
     * timeouts are dropped so playback is never interrupted.
     */
    suspend fun activity(state: String, position: Long = 0L, duration: Long = 0L) {
        try {
            val data = buildJsonObject {
                put("visitId", playbackId)
                put("sequence", sequence.incrementAndGet())
                put("state", state)
                // A missing profile is sent as explicit JSON null rather than omitted.
                put("profileId", profile?.let { JsonPrimitive(it) } ?: JsonNull)
                put("positionMs", position.coerceIn(0L, 604_800_000L))
                put("durationMs", duration.coerceIn(0L, 604_800_000L))
                put("context", buildJsonObject {
                    put("title", safe(meta.name))
                    put("playbackId", playbackId)
                    put("version", DesktopConfig.version)
                    put("model", "Windows")
                    source?.stream?.let { s ->
                        sourceQuality(s)?.let { quality ->
                            put("quality", quality.label)
                        }
                    }
                })
            }
            send("v1/activity", data)
        } catch (e: CancellationException) {
            if (e !is TimeoutCancellationException) throw e
        } catch (_: Exception) {
        }
    }

    /**
     * choice defaults to the current source at call time, so a caller can report on a candidate
     * that was never adopted.
     */
    suspend fun report(
        stage: String,
        reason: String,
        error: Throwable? = null,
        metrics: Map<String, Number> = emptyMap(),
        choice: SourceChoice? = source
    ) {
        try {
            // Checks ownership itself because delivery goes through member.deliverReport, not
            // send.
            if (!owns()) return
            val data = buildJsonObject {
                put("id", UUID.randomUUID().toString())
                put("occurredAt", System.currentTimeMillis())
                put("stage", stage)
                put("reason", reason)
                put("context", buildJsonObject {
                    put("title", safe(meta.name))
                    put("playbackId", playbackId)
                    put("version", DesktopConfig.version)
                    put("model", "Windows")
                    put("edition", "windows")
                    error?.let { put("exception", it::class.java.name.take(120)) }
                    val title = meta.imdb_id ?: meta.id
                    // Example: imdb_id "tt1234567" with season 1 episode 3 gives "tt1234567:1:3",
                    // which matches the pattern and is sent; an identity outside the pattern omits
                    // titleId.
                    val identity = title + video?.let { ":${it.season}:${it.episode}" }.orEmpty()
                    if (Regex("(?:tt[0-9]{5,12}|tmdb:series:[0-9]+|tmdb:movie:[0-9]+)(?::[0-9]+:[0-9]+)?").matches(identity))
                        put("titleId", identity)
                    choice?.stream?.let { sourceQuality(it)?.let { quality -> put("quality", quality.label) } }
                    (choice?.source as? ResolvedSource.Torrent)?.let { put("sourceId", it.request.hash) }
                    // Example: decodedFrames=100 and lostFrames=2 produce "decoded:100 shown:0
                    // lost:2 audioLost:0 corrupt:0 gaps:0"; missing keys count as 0 and the string
                    // is cut to 120 characters.
                    if (decoderMetrics.isNotEmpty()) {
                        val keys = listOf("decodedFrames", "displayedFrames", "lostFrames", "lostAudioBuffers", "corruptedBlocks", "discontinuities")
                        val labels = listOf("decoded", "shown", "lost", "audioLost", "corrupt", "gaps")
                        put("phase", keys.mapIndexed { index, key -> "${labels[index]}:${decoderMetrics[key]?.toLong() ?: 0L}" }.joinToString(" ").take(120))
                    }
                })
                put("metrics", buildJsonObject {
                    (playbackMetrics + metrics).forEach { (name, value) -> put(name, JsonPrimitive(value)) }
                })
                // Keeps at most 12 frames from the app's own package, each cut to 200 characters;
                // without an error the array is empty.
                put("frames", JsonArray(error?.stackTrace.orEmpty()
                    .filter { it.className.startsWith("org.example.aurora") }
                    .take(12)
                    .map { JsonPrimitive("${it.className}.${it.methodName}:${it.lineNumber}".take(200)) }))
            }
            member.deliverReport(data, credential)
        } catch (e: CancellationException) {
            if (e !is TimeoutCancellationException) throw e
        } catch (_: Exception) {
        }
    }

    /**
     * Unlike report, this throws when the session is no longer owned or the server returns
     * nothing, so the caller can show the failure.
     */
    suspend fun problem(
        category: String,
        issue: String,
        comment: String,
        position: Long,
        duration: Long,
        subtitle: Subtitle?,
        offset: Long
    ) {
        check(owns()) { "A sessão terminou." }
        val report = buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("category", category)
            put("issue", issue)
            put("comment", comment.take(500))
            put("context", buildJsonObject {
                put("title", meta.name.take(300))
                put("titleId", meta.imdb_id ?: meta.id)
                put("version", DesktopConfig.version)
                put("edition", "windows")
                put("device", "Windows")
                // Negative values become 0, and numbers are sent as strings in this payload.
                put("positionMs", position.coerceAtLeast(0L).toString())
                put("durationMs", duration.coerceAtLeast(0L).toString())
                video?.let { put("episode", "${it.season}:${it.episode}") }
                (source?.source as? ResolvedSource.Torrent)?.let {
                    put("torrentHash", it.request.hash)
                    put("transport", "bittorrent")
                }
                file.getOrNull(0)?.let { put("fileIndex", it) }
                file.getOrNull(1)?.let { put("fileName", it.take(300)) }
                file.getOrNull(2)?.let { put("fileBytes", it) }
                subtitle?.let {
                    put("subtitleId", it.id.take(300))
                    put("subtitleLanguage", it.lang.take(35))
                    put("subtitleFile", it.subtitleFileName.orEmpty().take(300))
                }
                // Example: an offset of 45000 is sent as "30000".
                put("subtitleOffsetMs", offset.coerceIn(-30_000L, 30_000L).toString())
            })
        }
        // A null response, from a lost session or a failed request, becomes an
        // IllegalStateException.
        check(send("v1/problems", report) != null)
    }

    // Strips control characters, links and credential-like fragments from a title before it is sent.
    private fun safe(value: String) =
        value.replace(
            Regex("[\\x00-\\x1f]|https?://\\S+|magnet:\\S+|(?i)bearer |password|token="),
            " "
        )
            .take(160)
            .ifBlank { "Título" }
}
