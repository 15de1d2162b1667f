package org.example.aurora.desktop

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.mutableStateOf
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.Subtitle
import org.example.aurora.addons.Video
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SubtitleMenuTest {
    private val en = Subtitle("1", "https://subs.example/en.srt", "eng")
    private val brazil = Subtitle("2", "https://subs.example/br.srt", "pob")
    private val plain = Subtitle("3", "https://subs.example/pt.srt", "por")
    private val portugal = Subtitle("4", "https://subs.example/pt-pt.vtt", "pt-PT")

    @Test
    fun theRecommendedSubtitleIsChosenAndHidesItsAlternatives() {
        val rows = listOf(en, brazil, plain, portugal)
        // Without a recommendation European Portuguese ranks first and every row is offered.
        assertEquals(portugal, preferredExternal(rows, emptyMap()))
        assertEquals(rows, visibleExternal(rows, emptyMap()))
        assertNull(preferredExternal(listOf(en), emptyMap()))

        val records = mutableStateOf(emptyMap<String, JsonObject>())
        loadRecommendations(records, Json.parseToJsonElement("""{"preferences":[{"language":"pt","revision":2,
            "preference":{"fingerprint":"${externalSubtitleFingerprint(brazil)}","offsetMs":1500,
            "appearance":{"background":true,"size":400,"vertical":3}}}]}""").jsonObject)
        assertEquals(brazil, preferredExternal(rows, records.value))
        assertEquals(listOf(en, brazil), visibleExternal(rows, records.value))
        // When the recommended file is not among the rows, its language keeps all of them.
        assertEquals(listOf(en, plain), visibleExternal(listOf(en, plain), records.value))
        // The saved appearance comes back bounded: size 400 is cut to 180.
        assertEquals(
            SubtitlePresentation(background = true, size = 180, vertical = 3),
            presentationFrom(records.value.getValue("pt")["preference"] as JsonObject),
        )

        // An embedded track is recommended by its fingerprint among the subtitle tracks.
        val tracks = mutableStateOf(listOf(VideoTrack(1, 0, "por"), VideoTrack(2, 2, "eng"), VideoTrack(3, 2, "por")))
        loadRecommendations(records, Json.parseToJsonElement("""{"preferences":[{"language":"pt",
            "preference":{"fingerprint":"${embeddedFingerprint(tracks, tracks.value[2])}","offsetMs":-500}}]}""").jsonObject)
        assertEquals("-500", idealFor(records, "por", embeddedFingerprint(tracks, tracks.value[2]))?.get("offsetMs").toString())
        assertNull(idealFor(records, "eng", embeddedFingerprint(tracks, tracks.value[1])))
        assertNull(idealFor(records, "por", embeddedFingerprint(tracks, tracks.value[1])))
        // With only an embedded recommendation the external rows all stay.
        assertEquals(rows, visibleExternal(rows, records.value))
    }
}

class PlaybackTeardownTest {
    private val meta = Meta("tt1", "movie", "Filme")
    private val episode = Meta("tt2", "series", "Série")

    private fun closeWindow(history: WatchHistory, owner: String?, meta: Meta, video: Video?, position: Long) {
        val duration = mutableStateOf(3_600_000L)
        PlaybackTeardown(null, emptyList(), mutableStateOf(null), DisposableEffectScope(), history, owner, meta, video, mutableStateOf(position), duration)
            .dispose()
        NativeTorrent.cleanup.submit {}.get()
    }

    @Test
    fun closingRecordsThePositionForContinueWatching(@TempDir dir: Path) {
        val history = WatchHistory(dir.resolve("history.dpapi"))
        closeWindow(history, null, meta, null, 95_000)
        assertTrue(history.entries.value.isEmpty())
        closeWindow(history, "base", meta, null, 95_000)
        closeWindow(history, "base", episode, Video("tt2:1:3", season = 1, episode = 3), 600_000)
        closeWindow(history, "base", meta, null, 120_000)
        assertEquals(listOf("tt1" to 120_000L, "tt2" to 600_000L), history.entries.value.map { it.meta.id to it.position })
        assertTrue(history.entries.value.all { it.canContinue })
        assertEquals(120_000L, WatchHistory(dir.resolve("history.dpapi")).position("base", meta, null))
    }
}

class PlaybackRetryTest {
    private val addon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))
    private fun direct(name: String) = SourceChoice(addon, Stream(name), ResolvedSource.Direct("https://cdn.example/$name.mp4", emptyList()))

    @Test
    fun aFailedManagedSourceIsExcludedAndRetriedFromWhereItStopped() {
        val (first, second, third) = listOf(direct("a"), direct("b"), direct("c"))
        val candidates = listOf(first, second, third)
        val attempt = mutableStateOf(0)
        val excluded = mutableStateOf(emptySet<SourceChoice>())
        val resume = mutableStateOf<Long?>(null)
        assertFalse(retryWithout(false, candidates, attempt, excluded, resume, first, 61_000))
        assertFalse(retryWithout(true, candidates, attempt, excluded, resume, null, 61_000))
        assertEquals(0, attempt.value)

        assertTrue(retryWithout(true, candidates, attempt, excluded, resume, first, 61_000))
        assertEquals(setOf(first), excluded.value)
        assertEquals(61_000L, resume.value)
        assertEquals(1, attempt.value)
        assertTrue(retryWithout(true, candidates, attempt, excluded, resume, second, 70_000))
        // The last source left is never excluded.
        assertFalse(retryWithout(true, candidates, attempt, excluded, resume, third, 80_000))
        assertEquals(setOf(first, second), excluded.value)
        assertEquals(70_000L, resume.value)

        // After four retries the window stops remounting.
        val tried = mutableStateOf(4)
        assertFalse(retryWithout(true, candidates, tried, mutableStateOf(emptySet()), mutableStateOf(null), first, 1_000))
    }
}

class PlaybackControlsTest {
    @Test
    fun volumeIsClampedMuteRestoresItAndASeekSettlesItsDrag() = runBlocking<Unit> {
        val volume = mutableStateOf(100)
        val audible = mutableStateOf(100)
        onVolumeChanged(volume, audible, 42.9f)
        assertEquals(42 to 42, volume.value to audible.value)
        changeVolume(volume, audible, 150)
        assertEquals(100 to 100, volume.value to audible.value)
        changeVolume(volume, audible, 35)
        // The mute button asks for 0, and then for the last audible level.
        changeVolume(volume, audible, if (volume.value == 0) audible.value else 0)
        assertEquals(0 to 35, volume.value to audible.value)
        changeVolume(volume, audible, -5)
        assertEquals(0 to 35, volume.value to audible.value)
        changeVolume(volume, audible, if (volume.value == 0) audible.value else 0)
        assertEquals(35 to 35, volume.value to audible.value)

        // The dragged fraction holds the slider until the drag ends; without a player nothing is sought.
        val seek = mutableStateOf<Float?>(null)
        onSeekChanged(seek, 0.25f)
        assertEquals(0.25f, seek.value)
        onSeekFinished(this, seek, mutableStateOf(120_000L), mutableStateOf(null))
        assertNull(seek.value)
    }
}
