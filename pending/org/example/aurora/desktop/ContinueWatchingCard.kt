package org.example.aurora.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.example.aurora.player.SourceChoice

@Composable
internal fun ColumnScope.ContinueWatchingCard(
    row: WatchEntry,
    scope: CoroutineScope,
    history: WatchHistory,
    installation: Installation,
    member: MemberClient,
    openTitle: (WatchEntry) -> Unit,
    failed: MutableState<Boolean>,
    opening: MutableState<Boolean>,
    resuming: MutableState<Pair<WatchEntry, SourceChoice>?>,
) {
                                        Column(
                                            modifier = Modifier.padding(12.dp),
                                            verticalArrangement = Arrangement.spacedBy(8.dp),
                                        ) {
                                            Row {
                                                TextButton(
                                                    onClick = {
                                                        scope.launchPress {
                                                            // Removes this entry from history; an error only
                                                            // raises the failed flag and leaves the card as it
                                                            // is.
                                                            runCatching { history.clear(row.meta.id) }
                                                                .onFailure { failed.value = true }
                                                        }
                                                    },
                                                    modifier = Modifier.focusRing(),
                                                ) { Text("×", fontWeight = FontWeight.Bold) }
                                            }
                                            Poster(
                                                row.meta.poster,
                                                modifier =
                                                    Modifier.focusRing().fillMaxWidth()
                                                        .aspectRatio(2f / 3f).clickable {
                                                            scope.launchPress {
                                                                // Presses can arrive before recomposition reflects
                                                                // the flag, and the poster has no enabled state, so
                                                                // this check is what stops a second concurrent open.
                                                                if (opening.value) return@launchPress
                                                                opening.value = true
                                                                try {
                                                                    // Only a series entry with a known episode takes the
                                                                    // continuation path; anything else re-resolves a
                                                                    // playable source from the member service.
                                                                    val durable =
                                                                        row.meta.isSeries &&
                                                                            row.video != null
                                                                    val continuation =
                                                                        if (durable) {
                                                                            runCatching {
                                                                                installation.withClient { client ->
                                                                                    requireNotNull(client.fetchSession())
                                                                                    continuePlayback(
                                                                                        client,
                                                                                        history,
                                                                                        openTitle,
                                                                                        row.meta,
                                                                                        row.video,
                                                                                        row.prefs,
                                                                                    )
                                                                                }
                                                                            }
                                                                        } else {
                                                                            null
                                                                        }
                                                                    if (durable) {
                                                                        // A failed continuation moves to resuming with a
                                                                        // source choice built from the error rather than
                                                                        // setting failed; the success value is not used
                                                                        // here.
                                                                        continuation?.getOrElse {
                                                                            resuming.value =
                                                                                row to sourceChoice(it)
                                                                        }
                                                                    } else {
                                                                        // Cleared before retrying so an earlier failure does
                                                                        // not stay shown while this attempt runs.
                                                                        failed.value = false
                                                                        val refreshed =
                                                                            runCatching {
                                                                                    installation.withClient { client ->
                                                                                        requireNotNull(
                                                                                            client.fetchSession()
                                                                                        )
                                                                                        member.playable(
                                                                                            row.meta.playbackId()
                                                                                        )
                                                                                    }
                                                                                }
                                                                                .mapCatching { access ->
                                                                                    val picked =
                                                                                        access.sources
                                                                                            .filter {
                                                                                                // Sources that cannot play are dropped before
                                                                                                // ranking, so the best pick is always one that can
                                                                                                // play.
                                                                                                it.canPlay
                                                                                            }
                                                                                            .sortedByDescending {
                                                                                                // Highest quality first; for qualities 1080, 720 and
                                                                                                // 480 the list starts with 1080.
                                                                                                it.quality
                                                                                            }
                                                                                    // No playable source throws
                                                                                    // IllegalArgumentException, which mapCatching turns
                                                                                    // into a failure, so refreshed is null and failed is
                                                                                    // set.
                                                                                    require(
                                                                                        picked.isNotEmpty()
                                                                                    )
                                                                                    row.styled(
                                                                                        picked,
                                                                                    )
                                                                                }
                                                                                .getOrNull()
                                                                        // Any failure along the chain, from session to
                                                                        // source selection, ends in null here and is shown
                                                                        // only as the failed flag.
                                                                        if (refreshed != null) {
                                                                            openTitle(refreshed)
                                                                        } else {
                                                                            failed.value = true
                                                                        }
                                                                    }
                                                                } finally {
                                                                    // Cleared in finally so a thrown or cancelled open
                                                                    // never leaves the card locked.
                                                                    opening.value = false
                                                                }
                                                            }
                                                        },
                                            )
                                            Text(
                                                row.meta.name,
                                                maxLines = 2,
                                            )
                                            row.video?.let {
                                                Text("T${it.season} · E${it.episode}")
                                            }
                                            // The lambda form reads progress when drawn, so
                                            // progress changes need not recompose the card.
                                            LinearProgressIndicator(
                                                { row.watchProgress() },
                                                modifier = Modifier.fillMaxWidth(),
                                            )
                                            Button(
                                                onClick = {
                                                    scope.launchPress {
                                                        // The button is disabled while opening, but a press
                                                        // queued before recomposition can still land here,
                                                        // so the flag is checked again.
                                                        if (opening.value) return@launchPress
                                                        opening.value = true
                                                        try {
                                                            // Reset per attempt so the error state reflects only
                                                            // this press.
                                                            failed.value = false
                                                            continuePlayback(
                                                                    installation,
                                                                    member,
                                                                    history,
                                                                    openTitle,
                                                                    row.meta,
                                                                    row.video,
                                                                    row.prefs,
                                                                )
                                                                .onSuccess {
                                                                    openTitle(it)
                                                                    // A pending resume entry is cleared only for a TV
                                                                    // series choice after a successful open.
                                                                    if (row.isTvSeriesChoice()) {
                                                                        resuming.value = null
                                                                    }
                                                                }
                                                                .onFailure {
                                                                    // IllegalArgumentException marks a plain failure;
                                                                    // any other error offers a source choice built from
                                                                    // it instead.
                                                                    if (it is IllegalArgumentException)
                                                                        failed.value = true
                                                                    else
                                                                        resuming.value =
                                                                            row to sourceChoice(it)
                                                                }
                                                        } finally {
                                                            opening.value = false
                                                        }
                                                    }
                                                },
                                                enabled = !opening.value,
                                                modifier = Modifier.focusRing(),
                                            ) { Text("Continuar") }
                                        }
                                    }
