/*
 * Checks subtitle merging, labels and MIME types. inPortuguese sets the default locale to pt-PT
 * and restores the previous one in finally, so labels come out in Portuguese without the locale
 * change outliving the test.
 */
package org.example.aurora.player

import java.util.Locale
import org.example.aurora.addons.Subtitle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SubtitleResolverTest {
    private fun <T> inPortuguese(block: () -> T): T {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("pt-PT"))
        try { return block() } finally { Locale.setDefault(saved) }
    }

    @Test
    fun mergeDedupesPrefersEmbeddedAndPutsDefaultLanguageFirst() = inPortuguese {
        val embedded = listOf(Subtitle("emb", "u:a", "en"), Subtitle("b", "u:b", "pob"))
        val external = listOf(Subtitle("ext", "u:a", "en"), Subtitle("c", "u:c", "por"), Subtitle("d", "u:d", "eng"))
        // u:a is in both lists, and only the embedded "emb" survives. The Portuguese tags pob and
        // por come first.
        assertEquals(listOf("b", "c", "emb", "d"), mergeSubtitles(embedded, external).map { it.id })
        // 250 distinct subtitles are cut to 200.
        assertEquals(200, mergeSubtitles(emptyList(), (1..250).map { Subtitle(url = "u:$it", lang = "en") }).size)
    }

    @Test
    fun labelsUseDefaultLocaleAndUnknownTag() = inPortuguese {
        assertEquals("português (Brasil)", subtitleLabel(Subtitle(url = "u", lang = "pob")))
        assertEquals("inglês", subtitleLabel(Subtitle(url = "u", lang = "eng")))
        // A blank tag gets the unidentified-language label.
        assertEquals("Idioma não identificado", subtitleLabel(Subtitle(url = "u", lang = " ")))
    }

    @Test
    fun mimeTypeFromFileNameOrUrlPath() {
        // The file name's extension wins over the url and is matched regardless of case.
        assertEquals("text/vtt", subtitleMimeType(Subtitle(url = "http://127.0.0.1/s.zip", lang = "en", subtitleFileName = "s.VTT")))
        // The extension is read from the url path, so the .zip in the query is ignored.
        assertEquals("text/x-ssa", subtitleMimeType(Subtitle(url = "http://127.0.0.1/x/s.ass?v=1.zip", lang = "en")))
        assertEquals("application/x-subrip", subtitleMimeType(Subtitle(url = "http://127.0.0.1/sub", lang = "en")))
        // A .zip gives no type, while a path with no extension falls back to SubRip.
        assertNull(subtitleMimeType(Subtitle(url = "http://127.0.0.1/s.zip", lang = "en")))
    }
}
