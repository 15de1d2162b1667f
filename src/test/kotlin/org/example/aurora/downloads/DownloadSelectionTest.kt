/*
 * Checks download source selection, track scoring and the speed meter. The shared addon and the
 * choice helper build inputs for downloadCandidates. A single DownloadSpeed takes timestamped byte
 * totals in sequence, so each result depends on the samples before it.
 */
package org.example.aurora.downloads

import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Stream
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.TorrentRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

private val addon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))

/**
 * A url makes a direct source. Without one it makes a torrent whose 40-character hash repeats the
 * given character, so each distinct character gives a distinct torrent.
 */
private fun choice(name: String, url: String? = null, hash: Char = '0') = SourceChoice(
    addon, Stream(name = name),
    if (url != null) ResolvedSource.Direct(url, emptyList())
    else ResolvedSource.Torrent(TorrentRequest(hash.toString().repeat(40), null, emptyList()), emptyList()),
)

class DownloadSelectionTest {
    @Test
    fun candidatesDropManifestsOrderByQualityAndFilter() {
        val hd = choice("1080p", hash = 'a')
        val mp4 = choice("720p", "http://127.0.0.1/b.mp4")
        val unranked = choice("web", hash = 'b')
        // The .m3u8 entry with a query string and the upper-case .MPD entry appear in no expected
        // list.
        val choices = listOf(unranked, mp4, choice("1080p", "http://127.0.0.1/a.m3u8?x=1"), hd, choice("web", "http://127.0.0.1/c.MPD"))
        assertEquals(listOf(hd, mp4, unranked), downloadCandidates(choices, null, "auto"))
        // managed = true also drops the unranked "web" torrent, but keeps the 1080p torrent.
        assertEquals(listOf(hd, mp4), downloadCandidates(choices, null, "auto", managed = true))
        assertEquals(listOf(mp4), downloadCandidates(choices, null, "720p"))
    }

    @Test
    fun trackScoreRejectsMissingAudioAndRewardsOriginalAndPortugueseText() {
        assertEquals(-1, downloadTrackScore("pt", null))
        assertEquals(-1, downloadTrackScore("pt", DownloadTracks(true, emptyList())))
        assertEquals(-1, downloadTrackScore("pt", DownloadTracks(true, listOf("eng"))))
        assertEquals(3, downloadTrackScore("pt", DownloadTracks(true, listOf("eng", "por"))))
        assertEquals(1, downloadTrackScore("pt", DownloadTracks(true, listOf("und"))))
        // With no preferred language and the first flag false, the score is 0 rather than -1.
        assertEquals(0, downloadTrackScore(null, DownloadTracks(false, listOf("eng"))))
    }
}

class DownloadSpeedTest {
    @Test
    fun rollingFiveSecondWindowRestartsOnRegression() {
        val speed = DownloadSpeed()
        assertEquals(0L, speed.sample(0, 0))
        assertEquals(100_000L, speed.sample(1_000, 100_000))
        // Five-second window: (5,100,000 − 100,000) bytes over the 5,000 ms since the 1,000 ms
        // sample gives 1,000,000 per second. The next sample goes back in time and the last goes
        // back in size; each returns 0 and restarts the window.
        assertEquals(1_000_000L, speed.sample(6_000, 5_100_000))
        assertEquals(0L, speed.sample(5_000, 6_000_000))
        assertEquals(1_000_000L, speed.sample(6_000, 7_000_000))
        assertEquals(0L, speed.sample(7_000, 100))
    }
}
