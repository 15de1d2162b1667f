/*
 * Renders a title's detail card: a left column with scrollable metadata, a favourite action and an
 * expand toggle, plus, when expanded, a right pane with a season picker, an episode list for
 * series and a sources area filled by the caller's `sources` slot. Season and expansion are
 * hoisted: the panel only reads `season` and `expanded` and reports changes through `selectSeason`
 * and `expand`. The chosen episode and the dropdown's open flag are the only local state. Data
 * flows from season choice, to the filtered episode list, to a clicked episode, to
 * `sources(episode)`.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.addons.orderedSeasons

@Composable
fun TitleDetailPanel(
    meta: Meta,
    season: Int?,
    selectSeason: (Int?) -> Unit,
    expanded: Boolean,
    expand: (Boolean) -> Unit,
    failed: Boolean,
    initialVideo: Video?,
    close: () -> Unit,
    favorite: () -> Unit,
    modifier: Modifier = Modifier,
    sources: @Composable (Video?) -> Unit
) {
    // Keyed on title id and season, so switching either discards the picked episode.
    // `initialVideo` is kept only when its season matches: an initial video from season 2 with
    // `season` 1 starts this as null.
    var episode by remember(meta.id, season) { mutableStateOf(initialVideo?.takeIf { it.season == season }) }
    // Owned by the left column only; the episode list and the sources area each keep their own
    // scroll state.
    val synopsisScroll = rememberScrollState()
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        // The left column takes weight 1 and the expanded pane 1.12, so opening the pane splits
        // the width about 47/53 rather than pushing content off screen.
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                    TextButton(close, Modifier.focusRing()) { Text("Voltar") }
                }
                // Weight 1 gives the scrolling details all height left over after the close row
                // and the bottom toggle, so the toggle stays visible however long the synopsis is.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(synopsisScroll)
                            .padding(start = 22.dp, end = 30.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Text(
                            meta.name,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        // Missing parts are dropped before joining: release "2019" with rating 7.8
                        // gives "2019 · ★ 7.8", only a rating gives "★ 7.8", and neither gives an
                        // empty line.
                        Text(
                            listOfNotNull(
                                meta.releaseInfo,
                                meta.tmdbRating?.let { "★ $it" }).joinToString(" · "),
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            meta.genres.joinToString(" · "),
                            style = MaterialTheme.typography.labelMedium
                        )
                        // A null, empty or whitespace-only description shows the fallback text.
                        Text(
                            meta.description?.takeIf { it.isNotBlank() } ?: "Sem sinopse disponível.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Shown only when the caller reports that refreshing the details failed;
                        // the fields above still show whatever `meta` already holds.
                        if (failed) Text(
                            "Não foi possível atualizar todos os detalhes.",
                            color = MaterialTheme.colorScheme.error
                        )
                        OutlinedButton(
                            favorite,
                            Modifier.focusRing().fillMaxWidth()
                        ) { Text("Favoritar") }
                    }
                    // Overlaid on the right edge of the Box; the end padding of 30dp on the column
                    // keeps text from running under it.
                    VerticalScrollbar(
                        rememberScrollbarAdapter(synopsisScroll),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 5.dp)
                    )
                }
                HorizontalDivider()
                // Only asks the parent to flip the flag; the pane opens once the parent passes
                // back the new `expanded` value.
                Button(
                    onClick = { expand(!expanded) },
                    modifier = Modifier.focusRing().fillMaxWidth().padding(16.dp)
                ) {
                    // The label matches what the pane will show: episodes for "series", sources
                    // for any other type.
                    Text(
                        if (expanded) "Recolher" else if (meta.type ==
                            "series"
                        ) "Ver episódios"
                        else "Ver fontes"
                    )
                }
            }
            // Nothing on the right is composed while collapsed, so the pane's remembered state
            // (dropdown flag, list and source scroll) starts fresh on each opening.
            if (expanded) {
                VerticalDivider()
                Column(Modifier.weight(1.12f).fillMaxHeight().padding(12.dp)) {
                    if (meta.type == "series") {
                        Text(
                            "Episódios",
                            Modifier.padding(8.dp),
                            style = MaterialTheme.typography.titleLarge
                        )
                        // Whether the season dropdown is open; it closes on dismiss or after a
                        // pick.
                        var menu by remember { mutableStateOf(false) }
                        val seasons = meta.orderedSeasons()
                        Box {
                            OutlinedButton(
                                { menu = true },
                                Modifier.focusRing().fillMaxWidth()
                            ) {
                                // Season 0 is labelled as specials; a null season prompts the user
                                // to choose one.
                                Text(
                                    season?.let { if (it == 0) "Especiais" else "Temporada $it" }
                                        ?: "Escolher temporada"
                                )
                            }
                            DropdownMenu(
                                menu,
                                { menu = false }) {
                                // A pick only reports the season up; the new value comes back as
                                // `season`, which also resets `episode` through its remember keys.
                                seasons.forEach {
                                    DropdownMenuItem(
                                        text = { Text(if (it == 0) "Especiais" else "Temporada $it") },
                                        onClick = {
                                            selectSeason(
                                                it
                                            ); menu = false
                                        }
                                    )
                                }
                            }
                        }
                        // A null season yields an empty list. Duplicate ids are removed because
                        // the lazy list below uses the id as item key, and Compose rejects
                        // repeated keys.
                        val episodes =
                            meta.videos.filter { season != null && it.season == season }
                                .distinctBy { it.id }
                        val list = rememberLazyListState()
                        // Jump back to the top of the list whenever the season changes
                        LaunchedEffect(season) {
                            list.scrollToItem(0)
                        }
                        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
                            LazyColumn(
                                Modifier.fillMaxSize().padding(end = 12.dp),
                                list,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Placeholder row for an empty list, which covers a null season as
                                // well as a season with no videos.
                                if (episodes.isEmpty()) item { Text("Nenhum episódio encontrado.") }
                                items(episodes, key = { it.id }) {
                                    // Selecting an episode makes `episode` non-null, which reveals
                                    // the sources section below.
                                    OutlinedButton(
                                        { episode = it },
                                        Modifier.focusRing().fillMaxWidth()
                                    ) {
                                        Text(
                                            "E${it.episode} — ${it.title}",
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            }
                            VerticalScrollbar(
                                rememberScrollbarAdapter(
                                    list
                                ),
                                Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                            )
                        }
                    }
                    // Movies always get the sources area while expanded; series need a selected
                    // episode. For other types it appears only if `initialVideo` seeded `episode`.
                    if (meta.type == "movie" || episode != null) {
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        val sourceScroll = rememberScrollState()
                        // A movie has no episode list, so sources take all remaining height; for a
                        // series they are capped at 220dp so the weighted episode list keeps the
                        // rest.
                        Box(
                            Modifier.fillMaxWidth().then(
                                if (meta.type == "movie") Modifier.weight(1f) else Modifier.heightIn(
                                    max = 220.dp
                                )
                            )
                        ) {
                            Column(
                                Modifier.fillMaxWidth().verticalScroll(sourceScroll).padding(end = 14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Header for the selected episode only; movies have no episode, so
                                // none is shown.
                                episode?.let {
                                    Text(
                                        "T${it.season} · E${it.episode} — ${it.title}",
                                        style = MaterialTheme.typography.labelMedium,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                // Keying on title and episode id makes the slot's remembered state
                                // restart whenever either changes, instead of carrying over from
                                // the previous episode.
                                key(
                                    meta.id,
                                    episode?.id
                                ) { sources(episode) }
                            }
                            // `matchParentSize` sizes this box to the Box after the sources column
                            // is measured, so the scrollbar spans that height without growing the
                            // Box.
                            Box(Modifier.matchParentSize()) {
                                VerticalScrollbar(
                                    rememberScrollbarAdapter(sourceScroll),
                                    Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
