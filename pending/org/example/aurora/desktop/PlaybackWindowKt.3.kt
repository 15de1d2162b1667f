package org.example.aurora.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.addons.Subtitle
import org.example.aurora.player.subtitleLanguageLabel

/**
 * Menu order is a "Sem legendas" entry, then embedded tracks of type 2, then external subtitles.
 * Each click closes the menu and does its player work on Dispatchers.IO.
 */
@Composable
private fun ColumnScope.subtitleMenuItems(
    scope: CoroutineScope,
    subtitleId: MutableState<Int>,
    selectedSubtitle: MutableState<Subtitle?>,
    manualSubtitle: MutableState<Boolean>,
    subtitleMenu: MutableState<Boolean>,
    player: MutableState<MedivoPlayer?>,
    tracks: MutableState<List<VideoTrack>>,
    subtitleRecords: MutableState<Map<String, JsonObject>>,
    externalSubtitles: MutableState<List<Subtitle>>,
    subtitleOffsetMs: MutableState<Long?>,
    subtitlePresentation: MutableState<SubtitlePresentation?>,
    subtitleMessage: MutableState<String?>,
    styledSubtitles: StyledSubtitles,
    embeddedFingerprint: (VideoTrack) -> String?,
    idealFor: (String?, String?) -> JsonObject?,
) {
    DropdownMenuItem(
        text = {
            val active = subtitleId.value == -1 && selectedSubtitle.value == null
            Text((if (active) "✓ " else "") + "Sem legendas")
        },
        onClick = {
            manualSubtitle.value = true
            subtitleMenu.value = false
            selectedSubtitle.value = null
            scope.launch(Dispatchers.IO) {
                // The external subtitle is cleared before stream -1 is selected, so neither an
                // external nor an embedded subtitle stays shown.
                player.value?.clearExternalSubtitle()
                player.value?.setSubtitleStream(-1)
            }
        },
    )
    tracks.value
        .filter { it.type == 2 }
        // Once the preferred fingerprint of a language family is available, only its track is listed.
        .filter { track ->
            val ideal = (subtitleRecords.value[track.language.orEmpty().subtitleFamily()]
                ?.get("preference") as? JsonObject)
                ?.get("fingerprint")
                ?.jsonPrimitive
                ?.content
            // The name says external, but embedded tracks carrying the preferred fingerprint also
            // count.
            val hasIdentifiedExternal = tracks.value.any {
                it.type == 2 && embeddedFingerprint(it) == ideal
            } || externalSubtitles.value.any {
                it.externalSubtitleFingerprint() == ideal
            }
            // With no match anywhere, every type-2 track is listed; otherwise only tracks whose
            // fingerprint equals the preferred one.
            !hasIdentifiedExternal || embeddedFingerprint(track) == ideal
        }
        .forEach { track ->
            DropdownMenuItem(
                text = {
                    val active = track.id == subtitleId.value && selectedSubtitle.value == null
                    Text("${if (active) "✓ " else ""}${(track.language ?: "und").subtitleLanguageLabel()}")
                },
                onClick = {
                    manualSubtitle.value = true
                    subtitleMenu.value = false
                    selectedSubtitle.value = null
                    subtitleId.value = track.id
                    scope.launch(Dispatchers.IO) {
                        // Offset, message and presentation belong to an external subtitle, so they
                        // are reset when an embedded track is chosen.
                        subtitlePresentation.value = null
                        subtitleOffsetMs.value = null
                        subtitleMessage.value = null
                        player.value?.clearExternalSubtitle()
                        player.value?.setSubtitleStream(track.id)
                    }
                },
            )
        }
    // One embedded track of the same family with a non-null idealFor result hides every external
    // subtitle of that family.
    externalSubtitles.value
        .visibleExternal(subtitleRecords.value)
        // External subtitles are hidden for families that already have an embedded track with a known preference.
        .filter { sub ->
            tracks.value.none { track ->
                track.type == 2 &&
                    track.language.orEmpty().subtitleFamily() == sub.lang.subtitleFamily() &&
                    idealFor(track.language, embeddedFingerprint(track)) != null
            }
        }
        .forEach { sub ->
            DropdownMenuItem(
                text = {
                    val active = sub == selectedSubtitle.value
                    Text("${if (active) "✓ " else ""}${sub.lang.subtitleLanguageLabel()} externa ${when (sub.format) {
                        SubtitleFormat.ASS -> "ASS"
                        SubtitleFormat.VTT -> "VTT"
                        SubtitleFormat.SRT -> "SRT"
                    }}")
                },
                onClick = {
                    manualSubtitle.value = true
                    subtitleMenu.value = false
                    scope.launch(Dispatchers.IO) {
                        // With no player, present is null, so offset and message are cleared even
                        // though selectedSubtitle is still set.
                        val present = player.value?.presentSubtitle(sub, styledSubtitles)
                        subtitlePresentation.value = present
                        selectedSubtitle.value = sub
                        subtitleOffsetMs.value = present?.offsetMs
                        subtitleMessage.value = present?.message
                    }
                },
            )
        }
}
