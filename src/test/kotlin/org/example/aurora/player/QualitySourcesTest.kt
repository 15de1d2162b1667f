/*
 * Checks three things: how sources are grouped into quality tiers with proven favourites first,
 * how a tier is read from stream text, and how a declared size is parsed. The torrent choices
 * differ by hash character, file index, title and supplemental flag. The expected groups are
 * compared as "hash character:file index:proven" strings.
 */
package org.example.aurora.player

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Stream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

private val testAddon = Addon("https://addons.example/a/manifest.json", Manifest("a", "1.0.0", "A", "", listOf("movie"), emptyList(), emptyList()))

private fun hash(c: Char) = c.toString().repeat(40)

private fun torrentChoice(h: Char, title: String, name: String = "1080p", idx: Int? = null, supplemental: Boolean = false) =
    SourceChoice(testAddon, Stream(name = name, title = title), ResolvedSource.Torrent(TorrentRequest(hash(h), idx, emptyList()), emptyList()), supplemental = supplemental)

class QualitySourcesTest {
    @Test
    fun provenFavouritesFirstThenRankedOthersCappedPerTier() {
        val choices = listOf(
            torrentChoice('a', "🇬🇧 👤 1"), torrentChoice('b', "👤 2", idx = 5), torrentChoice('c', "🇬🇧 👤 3", idx = 1),
            torrentChoice('1', "🇧🇷 👤 5"), torrentChoice('d', "🇧🇷 👤 1000", idx = 2),
            torrentChoice('3', "🇬🇧 multi 👤 50"), torrentChoice('4', "🇬🇧 👤 500"),
            torrentChoice('5', "🇧🇷 👤 900", supplemental = true),
            torrentChoice('6', "🇧🇷 👤 9999", name = "1080p 720p"), torrentChoice('7', "x", name = "720p"),
        )
        // Proven 'A' still matches choice 'a', and its proven index 3 fills the choice's null
        // index. 'd' is proven with index 9, but its choice has index 2, so it stays unproven.
        val proven = mapOf("1080p" to listOf(ProvenIdentity(hash('A'), 3), ProvenIdentity(hash('b'), 5), ProvenIdentity(hash('c'), 1), ProvenIdentity(hash('d'), 9)))
        val groups = qualitySources(choices, "pt", proven).map { group ->
            group.quality to group.candidates.map { val r = (it.source as ResolvedSource.Torrent).request; "${r.hash[0]}:${r.fileIndex}:${it.proven}" }
        }
        assertEquals(
            listOf(
                SourceQuality.FULL_HD to listOf("a:3:true", "b:5:true", "d:2:false", "1:null:false", "3:null:false"),
                SourceQuality.HD to listOf("7:null:false"),
            ),
            groups,
        )
    }

    @Test
    fun qualityNeedsExactlyOneTier() {
        assertEquals(SourceQuality.UHD, sourceQuality(Stream(name = "4K 2160p")))
        assertEquals(SourceQuality.FULL_HD, sourceQuality(Stream(title = "Movie.1080p.WEB")))
        // Name and description naming different tiers give no tier.
        assertNull(sourceQuality(Stream(name = "1080p", description = "720p")))
        // A tier token glued to other letters is not recognised.
        assertNull(sourceQuality(Stream(name = "x1080p")))
    }
}

class SourceSizeTest {
    @Test
    fun declaredSizeFromHintOrLargestTextLabel() {
        fun hinted(value: JsonPrimitive) = Stream(title = "1.5 GB", behaviorHints = buildJsonObject { put("videoSize", value) })
        assertEquals(1_234_567L, declaredSourceSize(hinted(JsonPrimitive(1_234_567))))
        assertNull(declaredSourceSize(hinted(JsonPrimitive("big"))))
        // "1,5 GB" reads as 1,500,000,000 bytes and beats 700 MiB (734,003,200), so the largest
        // label wins.
        assertEquals(1_500_000_000L, declaredSourceSize(Stream(title = "1,5 GB", description = "700 MiB")))
        // 2.34 × 1,073,741,824 = 2,512,555,868.16, and the expected 2,512,555,869 shows the
        // fraction rounded up.
        assertEquals(2_512_555_869L, declaredSourceSize(Stream(name = "2.34 GiB")))
        assertNull(declaredSourceSize(Stream(title = "1.500 GB")))
        assertNull(declaredSourceSize(Stream(title = "x265-10GB")))
    }
}
