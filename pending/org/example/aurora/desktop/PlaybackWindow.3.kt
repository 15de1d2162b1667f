package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.example.aurora.addons.Subtitle

private fun getManualSubtitle(manualSubtitleState: MutableState<Boolean>): Boolean = manualSubtitleState.value
private fun setManualSubtitle(manualSubtitleState: MutableState<Boolean>, value: Boolean) { manualSubtitleState.value = value }

private fun getAutomaticSubtitle(automaticSubtitleState: MutableState<Boolean>): Boolean = automaticSubtitleState.value
private fun setAutomaticSubtitle(automaticSubtitleState: MutableState<Boolean>, value: Boolean) { automaticSubtitleState.value = value }

/**
 * Styled subtitles are cleared when the effect leaves composition.
 */
private fun styledSubtitlesEffect(styled: StyledSubtitles, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { styled.clear() }

private fun loadRecommendations(subtitleRecordsState: MutableState<Map<String, JsonObject>>, result: JsonObject) {
    setSubtitleRecords(subtitleRecordsState,
        result["preferences"]?.jsonArray.orEmpty().associate { item ->
            val data = item.jsonObject
            // getValue throws when an entry lacks "language"; when two entries share a language,
            // the later one wins.
            data.getValue("language").jsonPrimitive.content to data
        },
    )
}

private fun selectEmbedded(
    scope: CoroutineScope,
    tracksState: MutableState<List<VideoTrack>>,
    subtitleRecordsState: MutableState<Map<String, JsonObject>>,
    selectedSubtitleState: MutableState<Subtitle?>,
    subtitleIdState: MutableState<Int>,
    offsetState: MutableState<Long>,
    playerState: MutableState<NativePlayer?>,
    presentationState: MutableState<SubtitlePresentation>,
    subtitleMessageState: MutableState<String>,
    track: VideoTrack,
) {
    val preference = idealFor(subtitleRecordsState, track.language, embeddedFingerprint(tracksState, track))
    // A missing or non-numeric offsetMs falls back to 0.
    val offset = preference?.get("offsetMs")?.jsonPrimitive?.longOrNull ?: 0L
    // Clearing the external selection and recording the track id happen at once, before the player
    // call finishes.
    setSelectedSubtitle(selectedSubtitleState, null)
    setSubtitleId(subtitleIdState, track.id); setOffset(offsetState, offset)
    scope.launch {
        // Cancellation is rethrown so a cancelled job ends quietly instead of showing the error
        // message.
        try {
            withContext(Dispatchers.IO) { playerState.value?.setEmbeddedSubtitle(track.id, offset) }
            // Only plain-text tracks take the saved style; other tracks reset to the default
            // presentation.
            setPresentation(presentationState, if (track.plainTextSubtitle) presentationFrom(preference) else SubtitlePresentation())
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
            setSubtitleMessage(subtitleMessageState, "Não foi possível aplicar o estilo a esta faixa.")
        }
    }
}

private fun selectExternal(
    scope: CoroutineScope,
    styled: StyledSubtitles,
    subtitleRecordsState: MutableState<Map<String, JsonObject>>,
    playerState: MutableState<NativePlayer?>,
    selectedSubtitleState: MutableState<Subtitle?>,
    presentationState: MutableState<SubtitlePresentation>,
    offsetState: MutableState<Long>,
    subtitleMessageState: MutableState<String>,
    sub: Subtitle
) {
    scope.launch {
        // Cancellation is rethrown so it is never reported as a load failure.
        try {
            // A saved preference only applies when it was recorded for this exact subtitle file.
            val preference = (getSubtitleRecords(subtitleRecordsState)[subtitleFamily(sub.lang)]?.get("preference") as? JsonObject)
                ?.takeIf { it["fingerprint"]?.jsonPrimitive?.content == externalSubtitleFingerprint(sub) }
            val style = presentationFrom(preference)
            // A default style uses the subtitle URL as is; only a non-default style goes through
            // styled.prepare.
            val prepared = if (style == SubtitlePresentation()) sub.url else styled.prepare(sub, style)
            val offset = preference?.get("offsetMs")?.jsonPrimitive?.longOrNull ?: 0L
            withContext(Dispatchers.IO) { playerState.value?.setExternalSubtitleDelay(prepared, offset) }
            // State changes only after the player accepts the file, so a failed load keeps the
            // previous selection on screen.
            setSelectedSubtitle(selectedSubtitleState, sub); setPresentation(presentationState, style); setOffset(offsetState, offset)
            setSubtitleMessage(subtitleMessageState, "")
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
            setSubtitleMessage(subtitleMessageState, "Não foi possível carregar a legenda. Escolhe outra no CC.")
        }
    }
}
