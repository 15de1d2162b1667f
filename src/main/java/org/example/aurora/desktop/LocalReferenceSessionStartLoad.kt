/*
 * Starts playback in the player process by starting a daemon thread that reads its line-delimited
 * JSON events, then writing a load command to its input. The thread updates session fields (media,
 * firstFrameMs, positionSeconds, stallCount, playbackError) and emits session events as rows
 * arrive, while other code may read those fields. The function returns once the load line is
 * flushed, without waiting for any event.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.example.aurora.player.canonicalAudioLanguage

internal suspend fun LocalReferenceSession.startLoad(nativeHandle: String, original: String?) {
    // Fails with "prepared_player_closed" when the process is null or has exited; the later !!
    // uses rely on this check.
    check(mpv?.isAlive == true) { "prepared_player_closed" }
    // Reads the player's line-delimited JSON events until its output closes.
    Thread({
        try {
            mpv!!.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val row = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return@forEach
                    // Rows without an event field, or with an unlisted event name, are ignored.
                    when (row["event"]?.jsonPrimitive?.content ?: return@forEach) {
                        "media" -> {
                            media = row
                            if (direct) {
                                event("media_ready", buildJsonObject {
                                    put("at", row.getValue("at"))
                                    row["duration"]?.jsonPrimitive?.content?.toDoubleOrNull()?.let {
                                        // Duration arrives in seconds, so "12.5" becomes 12500 ms;
                                        // a non-numeric duration leaves the field out.
                                        put("durationMs", (it * 1_000).toLong())
                                    }
                                    put("observationalOnly", true)
                                })
                            }
                        }
                        "first_visible_frame" -> {
                            // Latency is frame time minus click time, e.g. at 5300 and clickedAt
                            // 3000 gives 2300 ms; a missing "at" throws and ends the reader
                            // through the catch below.
                            firstFrameMs = row.getValue("at").jsonPrimitive.long - launch.clickedAt
                            event("first_frame", buildJsonObject {
                                put("clickToFrameMs", firstFrameMs!!)
                                put("measurement", if (direct) {
                                    "MPV frame capture on visible surface; direct Stremio startup, no Aurora gate"
                                } else {
                                    "MPV frame capture after visible surface and reserve release"
                                })
                            })
                        }
                        "sample" -> {
                            // A missing or non-numeric position resets to 0.0 instead of keeping
                            // the last value.
                            positionSeconds = row["position"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
                        }
                        "stall_start" -> { stallCount += 1; event("stall_start") }
                        "stall_end" -> { event("stall_end") }
                        "error" -> { playbackError = row["message"]?.jsonPrimitive?.content ?: "mpv_failed" }
                    }
                }
            }
        } catch (cause: Exception) {
            // Once stopped is set, a read failure is not reported; before that, the exception's
            // simple class name becomes playbackError.
            if (!stopped.get()) playbackError = cause.javaClass.simpleName
        }
    }, "aurora-local-mpv-events").apply { isDaemon = true }.start()
    val load = buildJsonObject {
        put("command", "load")
        put("url", endpoint("url"))
        put("handle", nativeHandle)
        // Uses "en" when the original language has no canonical form.
        put("language", canonicalAudioLanguage(original) ?: "en")
    }
    mpv!!.outputStream.apply {
        // One JSON object per line matches the line-delimited protocol; flush sends it at once.
        write("$load\n".toByteArray())
        flush()
    }
    event("player_load_sent")
}
