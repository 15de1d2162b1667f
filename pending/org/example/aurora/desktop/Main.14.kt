package org.example.aurora.desktop

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.example.aurora.addons.Meta

internal val mint = Color(0xFF58D4BD)
internal val muted = Color(0xFFACB9CD)

/**
 * Conteúdo do ecrã de catálogo: título, chips, grelha e painel de detalhe.
 */
@Composable
private fun BoxWithConstraintsScope.BrowseBody(
    library: List<*>?,
    activeCatalogs: List<*>,
    query: MutableState<String>,
    skip: MutableState<Int>,
    combined: Boolean,
    entry: Pair<*, *>?,
    catalogs: List<*>,
    chosen: MutableState<Pair<*, *>?>,
    genre: MutableState<String?>,
    cinemaOnly: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failure: MutableState<String?>,
    retry: MutableState<Int>,
    items: MutableState<List<Meta>>,
    gridFocus: FocusRequester,
    gridFocusManager: FocusManager,
    browseScope: CoroutineScope,
    gridState: LazyGridState,
    selected: MutableState<Meta?>,
    season: MutableState<Int?>,
    detailExpanded: MutableState<Boolean>,
    nextSkip: MutableState<Int?>,
    detail: MutableState<Meta?>,
    opening: WatchEntry?,
    favorite: (Meta) -> Unit,
    detailFailure: MutableState<Boolean>,
    installation: Installation,
    member: MemberClient,
) {
    // Captured from the outer box, so the expanded detail panel is sized against the full width
    // rather than the column's.
    val availableWidth = maxWidth
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(
                if (library == null) "Encontra a tua próxima história" else "A tua biblioteca",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Chips only make sense in catalog mode, so they are hidden when a library list is
            // present.
            if (library == null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BrowseChips(activeCatalogs, query, skip, combined, entry, catalogs, chosen, genre, cinemaOnly)
                }
            }
            if (loading.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            failure.value?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    // Incrementing gives a new value on every press, even when the same failure
                    // repeats.
                    TextButton({ retry.value = retry.value + 1 }, Modifier.focusRing()) { RetryLabel() }
                }
            }
            // Hidden while loading so the empty message does not flash during a fetch. Library
            // mode takes priority, then the case with no active catalogs.
            if (!loading.value && items.value.isEmpty()) {
                Text(
                    if (library != null) "Guarda títulos para os encontrares aqui."
                    else if (activeCatalogs.isEmpty()) "Ativa um add-on de catálogo para começar."
                    else "Não foram encontrados títulos.",
                    color = muted,
                )
            }
            Column(Modifier.weight(1f).fillMaxWidth()) {
                Box(
                    Modifier.weight(1f).fillMaxWidth().focusRequester(gridFocus).focusable()
                        // As setas movem o foco pela grelha e fazem scroll até ao cartão.
                        .onPreviewKeyEvent(
                            remember(gridFocusManager, browseScope, gridState) {
                                GridKeyHandler(gridFocusManager, browseScope, gridState, items)
                            }
                        )
                ) {
                    // The end padding leaves room for the 8 dp scrollbar drawn over the grid's
                    // right edge.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(145.dp),
                        modifier = Modifier.fillMaxSize().padding(end = 16.dp),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        browseGrid(items, selected, season, detailExpanded)
                    }
                    VerticalScrollbar(
                        rememberScrollbarAdapter(gridState),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                        style = LocalScrollbarStyle.current.copy(
                            thickness = 8.dp,
                            unhoverColor = mint.copy(alpha = 0.5f),
                            hoverColor = mint,
                        ),
                    )
                }
                // A null next offset means there are no more pages. The button is disabled while
                // loading so a second request cannot start.
                nextSkip.value?.let { next ->
                    TextButton({ skip.value = next }, Modifier.focusRing(), enabled = !loading.value) { MoreLabel() }
                }
            }
        }
        // Key on type and id so a different title gets a fresh panel and none of the previous
        // title's remembered state.
        detail.value?.let { m ->
            key(m.type, m.id) {
                // The open watch entry's video is passed only when it belongs to the title shown.
                TitleDetailPanel(
                    m,
                    season.value,
                    { season.value = it },
                    detailExpanded.value,
                    { detailExpanded.value = it },
                    detailFailure.value,
                    opening?.takeIf { it.meta.id == m.id }?.video,
                    {
                        // Closing clears both the selection and the detail so the panel does not
                        // come back.
                        selected.value = null
                        detail.value = null
                    },
                    { favorite(m) },
                    // Alargado ocupa até 68% da largura, no máximo 820 dp.
                    Modifier.width(
                        if (detailExpanded.value) (availableWidth * 0.68f).coerceAtMost(820.dp) else 320.dp
                    ).fillMaxHeight(),
                ) { video -> BrowseDetailSlot(installation, member, m, video) }
            }
        }
    }
}
