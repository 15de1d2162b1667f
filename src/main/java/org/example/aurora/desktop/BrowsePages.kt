/*
 * Runs one coroutine per active catalog, all reading the same filter and paging state, and returns
 * only after every fetch has finished; each result carries its catalog key and next cursor.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Catalog
import org.example.aurora.addons.Meta

// Fetches every catalog's page concurrently, then drops the skipped (null) ones.
suspend fun browsePages(
    activeCatalogs: List<Pair<Addon, Catalog>>,
    client: AddonClient,
    skip: MutableState<Int>,
    cursors: MutableState<Map<String, Int>>,
    query: MutableState<String>,
    genre: MutableState<String>,
    cinemaOnly: MutableState<Boolean>,
): List<Triple<String, List<Meta>, Int?>> = coroutineScope {
    // Skipped catalogs are removed, so list positions stop matching activeCatalogs; the key
    // identifies each catalog.
    activeCatalogs.map { (addon, catalog) ->
        async { browseCatalogPage(addon, catalog, client, skip, cursors, query, genre, cinemaOnly) }
    }.awaitAll().filterNotNull()
}
