package org.example.aurora.desktop

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one card per lazy-list index. The same mutable states go to every card, so the failed,
 * opening and resuming flags are shared across the whole row.
 */
private class ContinueWatchingItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val history: WatchHistory,
    private val installation: Installation,
    private val client: MemberClient,
    private val openTitle: (String) -> Unit,
    private val failed: MutableState<Boolean>,
    private val opening: MutableState<String?>,
    private val resuming: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every element of items must be a WatchEntry; any other value, including null, makes this
        // cast throw.
        val row = items[index] as WatchEntry
        Card(Modifier.width(190.dp)) {
            ContinueWatchingCardContent(
                row = row,
                coroutineScope = coroutineScope,
                history = history,
                installation = installation,
                client = client,
                openTitle = openTitle,
                failed = failed,
                opening = opening,
                resuming = resuming,
            )
        }
    }
}
