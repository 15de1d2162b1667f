package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.addons.Subtitle
import org.example.aurora.player.embeddedSubtitleFingerprint

/**
 * Clamps the requested level into 0..100 and remembers the last nonzero level in audibleVolume, so
 * a later unmute has something to restore.
 */
private fun changeVolume(
    volume: androidx.compose.runtime.MutableState<Int>,
    audibleVolume: androidx.compose.runtime.MutableState<Int>,
    value: Int,
) {
    volume.value = value.coerceIn(0, 100)
    // A level of zero leaves audibleVolume untouched. For example, 150 stores 100 in both states,
    // while -5 stores 0 in volume and keeps the previous audible level.
    if (volume.value > 0) {
        audibleVolume.value = volume.value
    }
}

/**
 * Each of these extension properties just reads and writes value. Every MutableState<Boolean>
 * therefore carries ended, foreground, audioMenu and the rest, and all of them alias the same
 * value, so the name only documents intent at the call site.
 */
private var androidx.compose.runtime.MutableState<Boolean>.ended: Boolean
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.foreground: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * read, write and offset all reach the same value on any MutableState<Long>.
 */
private fun androidx.compose.runtime.MutableState<Long>.read(): Long = value

private fun androidx.compose.runtime.MutableState<Long>.write(newValue: Long) { value = newValue }

private var androidx.compose.runtime.MutableState<Float?>.seek: Float?
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<List<VideoTrack>>.tracks: List<VideoTrack>
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Int>.audioId: Int
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Int>.subtitleId: Int
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.subtitlesReady: Boolean
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<List<Subtitle>>.subtitles: List<Subtitle>
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.audioMenu: Boolean
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.subtitleMenu: Boolean
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Long>.offset: Long
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<String>.status: String
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<DesktopTorrent?>.winner: DesktopTorrent?
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.reportDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.ignoreDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Subtitle?>.selectedSubtitle: Subtitle?
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.subtitleSettings: Boolean
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<SubtitlePresentation>.presentation: SubtitlePresentation
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<String>.subtitleMessage: String
    get() = value
    set(value) { this.value = value }

private var androidx.compose.runtime.MutableState<Boolean>.subtitleBusy: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Keys are language families, as produced by subtitleFamily in idealFor.
 */
private var androidx.compose.runtime.MutableState<Map<String, JsonObject>>.subtitleRecords: Map<String, JsonObject>
    get() = value
    set(value) { this.value = value }

// Track type 2 marks embedded subtitle tracks; the fingerprint uses the index among those.
private fun VideoTrack.subtitleIdentity(tracks: androidx.compose.runtime.MutableState<List<VideoTrack>>): String =
    embeddedSubtitleFingerprint(language, tracks.tracks.filter { it.type == 2 }.indexOf(this))

// Stored preference for the language family, only when it was saved for the same fingerprint.
private fun idealFor(
    subtitleRecords: androidx.compose.runtime.MutableState<Map<String, JsonObject>>,
    language: String?,
    fingerprint: String,
): JsonObject? =
    (subtitleRecords.subtitleRecords[subtitleFamily(language ?: "")]?.get("preference") as? JsonObject)
        ?.takeIf { it["fingerprint"]?.jsonPrimitive?.content == fingerprint }

/**
 * This is one more alias of value on MutableState<Boolean>, like ended and foreground.
 */
private var androidx.compose.runtime.MutableState<Boolean>.recommendationsReady: Boolean
    get() = value
    set(value) { this.value = value }
