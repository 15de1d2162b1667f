package org.example.aurora.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Catalog
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

// This file holds part of the desktop main file: the catalog and genre dropdown menus,
// the lazy grid of items, the source entry, and the state helpers for the poster and
// the browse screen. The other parts declare the members listed below, which this part calls:
//   fun Browse(installation: Installation, library: List<Meta>, favorite: (Meta) -> Unit, member: MemberClient, initialTitle: WatchEntry?, initialConsumed: () -> Unit)
//   private fun catalogLabel(addon: Addon, catalog: Catalog): String
//   private fun setCinemaOnly(cinemaOnly: MutableState<Boolean>, z: Boolean)
//   private fun setChosen(chosen: MutableState<Int>, i: Int)
//   private fun setQuery(query: MutableState<String>, s: String)
//   fun getGenre(genre: MutableState<String>): String
//   private fun setGenre(genre: MutableState<String>, s: String)
//   private fun setSkip(skip: MutableState<Int>, i: Int)
//   fun getItems(itemsState: MutableState<List<Meta>>): List<Meta>
//   fun setSeason(season: MutableState<Int?>, integer: Int?)
//   fun setDetailExpanded(detailExpanded: MutableState<Boolean>, z: Boolean)
private fun LazyGridScope.browseItems(
    itemsState: MutableState<List<Meta>>,
    selected: MutableState<Meta?>,
    season: MutableState<Int?>,
    detailExpanded: MutableState<Boolean>,
) {
    // The list is read once, so the key lambda and the item content index the same snapshot. Two
    // items with the same type and id would give a duplicate key, which the lazy grid rejects.
    val list = getItems(itemsState)
    // Items are keyed by "type/id" so the grid keeps their state across reloads.
    items(list.size, key = { list[it].type + "/" + list[it].id }) { index ->
        browseItemContent(list, index, selected, season, detailExpanded)
    }
}

private fun writeSkip(skip: MutableState<Int>, value: Int) {
    setSkip(skip, value)
}

// A new search query is capped at 200 characters and restarts paging.
private fun browseSearchChanged(query: MutableState<String>, skip: MutableState<Int>, it: String) {
    setQuery(query, it.take(200))
    setSkip(skip, 0)
}

private fun readCatalogMenu(catalogMenu: MutableState<Boolean>): Boolean = catalogMenu.value

private fun writeCatalogMenu(catalogMenu: MutableState<Boolean>, value: Boolean) {
    catalogMenu.value = value
}

private fun readGenreMenu(genreMenu: MutableState<Boolean>): Boolean = genreMenu.value

@Composable
private fun RowScope.browseCatalogLabel(combined: Boolean, entry: Pair<Addon, Catalog>?) {
    // The combined flag wins over any entry. A null entry falls back to the "Catálogo"
    // placeholder.
    Text(
        if (combined) "Filmes e séries" else entry?.let { catalogLabel(it.first, it.second) } ?: "Catálogo",
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ColumnScope.browseCatalogMenu(
    catalogs: List<Pair<Addon, Catalog>>,
    chosen: MutableState<Int>,
    genre: MutableState<String>,
    skip: MutableState<Int>,
    catalogMenu: MutableState<Boolean>,
    cinemaOnly: MutableState<Boolean>,
) {
    // The combined entry stores -1 as the chosen index instead of a catalog position. It clears
    // the genre, restarts paging and closes the menu, but leaves cinemaOnly as it was.
    DropdownMenuItem(text = { Text("Filmes e séries") }, onClick = { setChosen(chosen, -1); setGenre(genre, ""); setSkip(skip, 0); writeCatalogMenu(catalogMenu, false) })
    // Picking a single catalog stores its list index, clears the genre, turns cinemaOnly off and
    // restarts paging at 0.
    catalogs.forEachIndexed { index, pair ->
        DropdownMenuItem(text = { Text(catalogLabel(pair.first, pair.second)) },
            onClick = { setChosen(chosen, index); setGenre(genre, ""); setCinemaOnly(cinemaOnly, false); setSkip(skip, 0); writeCatalogMenu(catalogMenu, false) }) }
}

private fun writeGenreMenu(genreMenu: MutableState<Boolean>, value: Boolean) {
    genreMenu.value = value
}

@Composable
private fun RowScope.browseGenreLabel(genre: MutableState<String>) {
    // A blank genre, including whitespace only, shows the "all genres" label.
    Text(getGenre(genre).ifBlank { "Todos os géneros" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The empty string is put first and stands for "all genres". Any pick resets skip to 0, so results
 * are fetched again from the first page.
 */
@Composable
private fun ColumnScope.browseGenreMenu(
    genres: List<String>,
    genre: MutableState<String>,
    skip: MutableState<Int>,
    genreMenu: MutableState<Boolean>,
) {
    (listOf("") + genres).forEach { g -> DropdownMenuItem(text = { Text(g.ifBlank { "Todos os géneros" }) },
        onClick = { setGenre(genre, g); setSkip(skip, 0); writeGenreMenu(genreMenu, false) }) }
}

private fun browseSeasonChanged(season: MutableState<Int?>, it: Int) {
    setSeason(season, it)
}

private fun browseDetailExpandedChanged(detailExpanded: MutableState<Boolean>, it: Boolean) {
    setDetailExpanded(detailExpanded, it)
}

@Composable
private fun browseSourcesEntry(installation: Installation, member: MemberClient, m: Meta, episode: Video?) {
    Sources(installation, member, m, episode)
}

private fun readRetry(retry: MutableState<Int>): Int = retry.value

private fun writeRetry(retry: MutableState<Int>, value: Int) {
    retry.value = value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}
