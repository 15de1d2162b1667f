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
        val group = items[index]
        // Exact string match, so the empty group set by a playlist click marks no chip unless a
        // group is empty.
        val selected = groupState.value == group
        // Keyed on group, so the callback follows the group at this index.
        val onClick = remember(group) { { groupState.value = group } }
        val focusModifier = Modifier.focusRing()
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { GroupChipLabel(group) },
            modifier = focusModifier,
        )
    }
}

@Composable
private fun GroupChipLabel(group: String) = Text(group, maxLines = 1)
