package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Catalog
import org.example.aurora.addons.Meta
import org.example.aurora.addons.cinemaCountry

// Fetches one page of a single catalog for the current filters. Returns null
// to skip the catalog entirely (nothing is fetched):
//   - offset > 0 but no known cursor for this catalog
//   - a search query is set but the catalog doesn't support it
//   - a genre is set but the catalog doesn't offer it
//   - Cinema filter on but the catalog doesn't support it
suspend fun browseCatalogPage(
    addon: Addon,
    catalog: Catalog,
    client: AddonClient,
    skip: MutableState<Int>,
    cursors: MutableState<Map<String, Int>>,
    query: MutableState<String>,
    genre: MutableState<String>,
    cinemaOnly: MutableState<Boolean>,
): Triple<String, List<Meta>, Int?>? {
    // Addon URL plus type and id keep catalogs from different addons apart, both in the cursors
    // map and in the returned triple.
    val key = "${addon.url}/${catalog.type}/${catalog.id}"
    val offset = skip.value
    // Offset 0 ignores any stored cursor and restarts at 0; a later page with no stored cursor for
    // this key skips the catalog.
    val cursor = if (offset == 0) 0 else cursors.value[key] ?: return null
    if (query.value.isNotBlank() && catalog.extra.none { it.name == "search" }) return null
    // The chosen genre must appear among that extra's options; an extra without options never
    // matches.
    if (genre.value.isNotBlank() && catalog.extra.none { it.name == "genre" && genre.value in (it.options.orEmpty()) }) return null
    if (cinemaOnly.value && !catalog.supportsCinemaFilter()) return null
    val args = buildMap {
        if (cinemaOnly.value) put("cinema", cinemaCountry())
        if (query.value.isNotBlank()) put("search", query.value.trim())
        if (genre.value.isNotBlank()) put("genre", genre.value)
        // The first page sends no skip argument.
        if (cursor > 0) put("skip", cursor.toString())
    }
    return try {
        val resp = client.catalogPage(addon, catalog, args)
        // Only an explicit hasMore == false stops paging, even when nextSkip is set; a null
        // hasMore falls through. Example: cursor 20, 10 metas and a skip extra give 30.
        val nextCursor = when {
            resp.hasMore == false -> null
            resp.nextSkip != null -> resp.nextSkip
            // Without an explicit next skip, page by item count only when
            // the catalog advertises a `skip` extra.
            resp.metas.isNotEmpty() && catalog.extra.any { it.name == "skip" } -> cursor + resp.metas.size
            else -> null
        }
        Triple(key, resp.metas, nextCursor)
    } catch (ce: CancellationException) {
        throw ce  // NOT swallowed — preserves coroutine cancellation
    } catch (_: Exception) {
        // Any other failure yields an empty page that keeps the current cursor.
        Triple(key, emptyList(), cursor)
    }
}
