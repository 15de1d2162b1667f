package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Catalog
import org.example.aurora.addons.Meta
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.addons.initialSeason
import kotlin.coroutines.cancellation.CancellationException

@Composable
private fun Browse(
    installation: Installation,
    library: List<Meta>?,
    favorite: (Meta) -> Unit,
    member: MemberClient,
    initialTitle: WatchEntry? = null,
    initialConsumed: () -> Unit = {},
) {
    val gridState = rememberLazyGridState()
    val gridFocus = remember { FocusRequester() }
    val gridFocusManager = LocalFocusManager.current
    val browseScope = rememberCoroutineScope()
    val client = remember { AddonClient(UrlPolicy(false)) }
    // chosen indexes into this list of addon and catalog pairs. getOrNull gives null for -1 or a
    // stale index.
    val catalogs = installation.addons.filter { it.enabled }.flatMap { a -> a.manifest.catalogs.map { a to it } }
    var cinemaOnly by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf(-1) }
    val entry = catalogs.getOrNull(chosen)
    val combined = chosen == -1
    // Index -1 means the combined view. It uses only movie and series catalogs, at most one per
    // addon URL and type.
    val activeCatalogs = if (combined) catalogs.filter { listOf("movie", "series").contains(it.second.type) }.distinctBy { it.first.url to it.second.type } else listOfNotNull(entry)
    var cursors by remember { mutableStateOf(emptyMap<String, Int?>()) }
    var query by remember { mutableStateOf("") }; var genre by remember { mutableStateOf("") }
    var skip by remember { mutableStateOf(0) }
    var nextSkip by remember { mutableStateOf<Int?>(null) }
    // Captured once, so later values of initialTitle do not change what opened.
    val opening = remember { initialTitle }
    var items by remember { mutableStateOf(emptyList<Meta>()) }; var selected by remember { mutableStateOf(opening?.meta) }; var loading by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }; var detailFailure by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf(opening?.meta) }; var season by remember { mutableStateOf(opening?.video?.season) }
    // Na primeira carga o título de abertura continua selecionado.
    var firstCatalog by remember { mutableStateOf(true) }
    // O título de abertura é consumido uma única vez.
    LaunchedEffect(Unit) { initialConsumed() }
    var retry by remember { mutableStateOf(0) }

    // Any change to these keys cancels the running load and starts again, so a new keystroke also
    // cancels the pending search delay. A non-null library always wins over the catalogs.
    LaunchedEffect(library, activeCatalogs, query, genre, cinemaOnly, skip, retry) {
        if (library != null) {
            items = library
            nextSkip = null
            return@LaunchedEffect
        }
        if (activeCatalogs.isEmpty()) {
            items = emptyList()
            nextSkip = null
            return@LaunchedEffect
        }
        loading = true
        failure = null
        if (skip == 0) {
            items = emptyList()
            // Only the very first load keeps the opening title selected. Every later reload from
            // the first page clears the selection.
            if (!firstCatalog || opening == null) { selected = null }
        }
        firstCatalog = false
        try {
            // Espera antes de pesquisar para não fazer um pedido por cada tecla.
            if (query.isNotBlank()) delay(350L)
            val pages = coroutineScope {
                activeCatalogs.map { (addon, catalog) ->
                    async {
                        val key = "${addon.url}/${catalog.type}"
                        // A failing catalog gives an empty page instead of failing the whole
                        // merge. Cancellation is rethrown so a restarted effect still stops every
                        // request.
                        val page = try {
                            client.catalog(
                                addon,
                                catalog,
                                query.ifBlank { null },
                                genre.ifBlank { null },
                                cinemaOnly,
                                skip = skip,
                                cursor = if (skip > 0) cursors[key] else null,
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            null
                        }
                        Triple(key, page?.items.orEmpty(), page?.nextCursor)
                    }
                }.awaitAll()
            }
            // The same title can come from several catalogs. The grid key below is type plus id
            // and must stay unique, so pages are deduplicated both alone and after appending.
            val incoming = pages.flatMap { it.second }.distinctBy { it.type to it.id }
            items = (if (skip == 0) incoming else items + incoming).distinctBy { it.type to it.id }
            // Cursors are replaced, not merged. A catalog that failed or ended has no cursor for
            // the next page.
            cursors = pages.associate { it.first to it.third }
            // skip counts pages, not items: after the first page it goes from 0 to 1. Paging stops
            // only when no catalog returned a cursor.
            nextSkip = if (cursors.values.any { it != null }) skip + 1 else null
            if (incoming.isEmpty()) {
                // An error shows only when nothing new arrived while some catalog still reports
                // more pages.
                if (pages.any { it.third != null }) failure = "Não foi possível carregar todos os catálogos. Tenta novamente."
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failure = "Não foi possível carregar o catálogo."
        } finally {
            loading = false
        }
    }
    // The list entry is shown first. The full meta then comes from the first enabled addon that
    // supports it. With no such addon, the list entry stays as the detail.
    suspend fun openResolvedDetail() {
        detail = selected
        detailFailure = false
        val current = selected ?: return
        val provider = installation.addons.firstOrNull { add ->
            add.enabled && add.manifest.supports("meta", current.type, current.id)
        } ?: return
        try {
            val loaded = client.meta(provider, current.type, current.id, season)
            detail = loaded
            // Setting season restarts the effect below, so the meta loads a second time for that
            // season.
            if (current.type == "series" && season == null) season = loaded.initialSeason()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            detailFailure = true
        }
    }

    LaunchedEffect(selected, season) { openResolvedDetail() }
    // Starts expanded only when the opening title is the one selected.
    var detailExpanded by remember { mutableStateOf(opening?.meta?.id == selected?.id && opening != null) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            if (library == null) Column(Modifier.width(228.dp).fillMaxHeight().padding(16.dp)) {
                Text("Navegação", color = Mauve, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text("Catálogos instalados", color = Gray, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                catalogs.forEachIndexed { index, (addon, catalog) ->
                    TextButton({ chosen = if (chosen == index) -1 else index; skip = 0; selected = null; detail = null }) {
                        Text(catalogLabel(addon, catalog), color = if (chosen == index) Mauve else Gray)
                    }
                }
            }
            Column(Modifier.fillMaxSize().padding(start = 18.dp, end = 18.dp, top = 24.dp, bottom = 18.dp)) {
                val gridMinimum = when { maxWidth < 720.dp -> 135.dp; maxWidth < 900.dp -> 160.dp; else -> 180.dp }
                LazyVerticalGrid(GridCells.Adaptive(gridMinimum), Modifier.fillMaxWidth().weight(1f).focusRequester(gridFocus), state = gridState, contentPadding = PaddingValues(bottom = 18.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // A new query starts again from the first page.
                    item(span = { GridItemSpan(maxLineSpan) }) { Column { entry?.let { (addon, catalog) -> Text(catalogLabel(addon, catalog), color = Mauve, style = MaterialTheme.typography.bodySmall) }; Spacer(Modifier.height(8.dp)); SearchInput("Buscar", query, { query = it; skip = 0 }) } }
                    if (library == null && activeCatalogs.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                        Column(Modifier.fillMaxWidth().padding(vertical = 82.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("Instale o Cinemeta e um catálogo independente para explorar conteúdo.", color = Gray); Text("O Stream é instalado automaticamente para reproduzir quando não existir fonte instalada.", color = Gray, style = MaterialTheme.typography.bodySmall) }
                    }
                    if (loading && items.isEmpty()) items(12) { SkeletonCard(220.dp) }
                    // Clearing season lets the detail load pick the series' initial season.
                    items(items, key = { it.type + ":" + it.id }) { item -> MetaCard(item, member = member, onFavorite = favorite) { gridFocusManager.clearFocus(); selected = item; season = null } }
                    // Ao chegar ao fim da grelha pede a página seguinte.
                    nextSkip?.let { next -> if (!loading) item(span = { GridItemSpan(maxLineSpan) }) { LaunchedEffect(next) { skip = next } } }
                    if (items.isEmpty() && !loading) item(span = { GridItemSpan(maxLineSpan) }) { Column(Modifier.fillMaxWidth().padding(vertical = 82.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(failure ?: "Sem títulos para mostrar neste catálogo.", color = if (failure == null) Gray else Red); failure?.let { TextButton({ retry++ }) { Text("Tentar novamente agora") } } } }
                }
            }
        }
        selected?.let { showing ->
            NetflixyDetailScreen(
                entry = showing,
                detail = detail?.takeIf { it.id == showing.id && it.type == showing.type },
                failed = detailFailure,
                season = season,
                onSeason = { season = it },
                expanded = detailExpanded,
                onExpanded = { detailExpanded = it },
                onClose = { selected = null; browseScope.launch { gridFocus.requestFocus() } },
                favorite = favorite,
                member = member,
            )
        }
    }
}

private fun catalogLabel(addon: Addon, catalog: Catalog): String =
    when {
        // The app's own catalog gets fixed labels. Other catalogs use their manifest name.
        addon.manifest.id == "org.example.aurora.catalog" && catalog.type == "movie" -> "Filmes"
        addon.manifest.id == "org.example.aurora.catalog" && catalog.type == "series" -> "Séries"
        else -> catalog.name
    }
