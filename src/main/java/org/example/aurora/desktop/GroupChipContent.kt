package org.example.aurora.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Item content for the group chips: one filter chip per group that selects it. */
internal class GroupChipContent(
    private val items: List<String>,
    private val groupState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // Exact string match, so the empty group set by a playlist click marks no chip unless a
        // group is empty.
        val selected = groupState.value == g
        // Keyed on g, so the callback follows the group at this index.
        val onClick = remember(g) { { groupState.value = g } }
        val focusModifier = Modifier.focusRing()
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { GroupChipLabel(g) },
            modifier = focusModifier,
        )
    }
}

@Composable
private fun GroupChipLabel(group: String) = Text(group, maxLines = 1)
