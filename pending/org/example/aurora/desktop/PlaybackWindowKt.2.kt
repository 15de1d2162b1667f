package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.example.aurora.addons.Subtitle
import org.example.aurora.player.canonicalSubtitleTag

// Saves (or clears, when clear is true) the subtitle recommendation for the selected external
// subtitle or the active embedded subtitle track, then reloads the stored records.
private fun saveRecommendation(
    service: PlaybackService,
    scope: CoroutineScope,
    selectedSubtitle: MutableState<Subtitle?>,
    tracks: MutableState<List<VideoTrack>>,
    subtitleId: MutableState<Int>,
    subtitleBusy: MutableState<Boolean>,
    recommendationsReady: MutableState<Boolean>,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    offset: MutableState<Long>,
    presentation: MutableState<SubtitlePresentation>,
    subtitleMessage: MutableState<String?>,
    clear: Boolean,
) {
    val external = readSelectedSubtitle(selectedSubtitle)
    val embedded = if (external == null) {
        readTracks(tracks).firstOrNull {
            // Only tracks of type 2 whose id matches the current subtitle id qualify.
            it.type == 2 && it.id == readSubtitleId(subtitleId)
        }
    } else null
    if (external == null && embedded == null) return
    // The busy flag is set before launching and cleared only in finally, so repeat calls return
    // here until the current save finishes.
    if (!service.canRecommendSubtitles || readSubtitleBusy(subtitleBusy) || !readRecommendationsReady(recommendationsReady)) return
    writeSubtitleBusy(subtitleBusy, true)
    scope.launch {
        try {
            // The embedded!! is reached only when external is null, and the early return above
            // guarantees embedded is then non-null.
            val language = canonicalSubtitleTag(external?.lang ?: embedded!!.language)
            val family = subtitleFamily(language)
            val body = buildJsonObject {
                put("language", family)
                // This sends back the stored revision for this family. It is 0 when there is no
                // record or its revision is not an int.
                put("revision", readSubtitleRecords(subtitleRecords)[family]?.get("revision")?.jsonPrimitive?.intOrNull ?: 0)
                // When clearing, preference is sent as JSON null.
                put("preference", if (clear) JsonNull else buildJsonObject {
                    put("fingerprint", if (external != null) externalSubtitleFingerprint(external) ?: embeddedFingerprint(tracks, embedded!!) else embeddedFingerprint(tracks, embedded!!))
                    put("kind", if (external != null) "external" else "embedded")
                    put("language", language)
                    put("offsetMs", readOffset(offset))
                    put("appearance", buildJsonObject {
                        put("background", readPresentation(presentation).background)
                        put("size", readPresentation(presentation).size)
                        put("horizontal", readPresentation(presentation).horizontal)
                        put("vertical", readPresentation(presentation).vertical)
                    })
                })
                put("context", if (external != null) service.subtitleContext(external) else service.embeddedSubtitleContext(embedded!!.id, language))
            }
            // A null reply is turned into an exception so it shows the same failure message as
            // other errors.
            loadRecommendations(subtitleRecords, service.subtitlePreferences(body) ?: error("session"))
            writeSubtitleMessage(subtitleMessage, if (clear) "Recomendação removida." else "Legenda ideal e ajustes guardados.")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            writeSubtitleMessage(subtitleMessage, "Não foi possível guardar. A recomendação pode ter mudado; reabre o vídeo e tenta novamente.")
        } finally {
            writeSubtitleBusy(subtitleBusy, false)
        }
    }
}

private fun readControlsVisible(controlsVisible: MutableState<Boolean>): Boolean {
    return controlsVisible.value
}

private fun writeControlsVisible(controlsVisible: MutableState<Boolean>, value: Boolean) {
    controlsVisible.value = value
}

private fun readLastInteraction(lastInteraction: MutableState<Long>): Long {
    return lastInteraction.value
}

private fun writeLastInteraction(lastInteraction: MutableState<Long>, value: Long) {
    lastInteraction.value = value
}

private fun togglePlayback(
    scope: CoroutineScope,
    lastInteraction: MutableState<Long>,
    ended: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    player: MutableState<MpvPlayer?>,
) {
    writeLastInteraction(lastInteraction, System.nanoTime())
    // After the end of playback, a toggle always unpauses and restarts from the beginning.
    if (readEnded(ended)) {
        writePaused(paused, false)
        scope.launch(Dispatchers.IO) { playFromStart(player) }
    } else {
        writePaused(paused, !readPaused(paused))
        // This is read after the flip, so target is the new paused state.
        val target = readPaused(paused)
        scope.launch(Dispatchers.IO) { applyPlayState(target, player) }
    }
}
