package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

/**
 * With no provider the value is null, and both composables then render nothing.
 */
val LocalAvailability = staticCompositionLocalOf<DesktopAvailability?> { null }

@Composable
fun AvailabilityControl(
    meta: Meta,
    video: Video?,
) {
    val manager = LocalAvailability.current ?: return
    val rows by manager.rows.collectAsState()
    val scope = rememberCoroutineScope()
    // A null video only matches rows whose video is also null, so a title-wide notice and an
    // episode notice for the same meta stay separate rows.
    val row = rows.firstOrNull { it.meta.id == meta.id && it.meta.type == meta.type && it.video?.id == video?.id }
    val error = remember { mutableStateOf(false) }
    TextButton(
        onClick = {
            scope.launch {
                launchAvailabilityUpdate(row, manager, meta, video, error)
            }
        },
        modifier = Modifier.focusRing(),
    ) { Text(if (row == null) "Avisar quando houver fontes" else "Cancelar aviso de disponibilidade") }
    if (error.value) Text("Não foi possível guardar o aviso.")
}

@Composable
fun AvailabilityPanel(open: (DesktopAvailabilityEntry) -> Unit) {
    val manager = LocalAvailability.current ?: return
    val rows by manager.rows.collectAsState()
    // Removals run in this scope, so they are cancelled if the panel leaves composition.
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Avisos de disponibilidade", style = MaterialTheme.typography.headlineSmall)
        Text("As fontes são verificadas de 15 em 15 minutos enquanto a Aurora está aberta neste perfil.")
        if (rows.isEmpty()) Text("Podes pedir um aviso na ficha de um título sem fontes.")
        if (error.value) Text("Não foi possível remover o aviso.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps item state attached to the right notice when rows change; ids
            // must be unique, since duplicate keys make LazyColumn throw.
            items(rows, key = { it.id }) { row ->
                AvailabilityPanelItem(row, open, scope, manager, error)
            }
        }
    }
}
