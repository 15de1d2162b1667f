/*
 * Keeps one owner's list of requests to be told when a title gets sources, stores it encrypted
 * with Windows DPAPI, and shows it in Compose. DesktopAvailability reads the list when it is
 * constructed and exposes it as a StateFlow, which both composables collect. The watch and remove
 * methods change the list under a mutex, while poll rechecks waiting entries and marks the ones
 * where sources were found. Every change goes through save, which writes the file first and only
 * then publishes the new list.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.addons.protocolJson

/**
 * The default is null, so both composables return without drawing anything unless a manager is
 * provided higher in the tree.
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
    // This matches on meta id, type and video id. For a movie both video ids are null and so
    // compare equal, which is the same key that watch uses to reject duplicates.
    val row = rows.firstOrNull { it.meta.id == meta.id && it.meta.type == meta.type && it.video?.id == video?.id }
    val error = remember { mutableStateOf(false) }
    TextButton(
        onClick = {
            scope.launch {
                // The launch runs in the composition's scope, so it is cancelled when this control
                // leaves the composition.
                runAvailabilityControl(manager, row, meta, video, error)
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
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Avisos de disponibilidade", style = MaterialTheme.typography.headlineSmall)
        Text("As fontes são verificadas de 15 em 15 minutos enquanto a Aurora está aberta neste perfil.")
        if (rows.isEmpty()) Text("Podes pedir um aviso na ficha de um título sem fontes.")
        if (error.value) Text("Não foi possível remover o aviso.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by entry id keeps each item's composition tied to its entry when rows are
            // added or removed.
            items(rows, key = { it.id }) { row ->
                AvailabilityPanelItem(row, open, scope, manager, error)
            }
        }
    }
}

@Composable
private fun AvailabilityPanelItem(
    row: DesktopAvailabilityEntry,
    open: (DesktopAvailabilityEntry) -> Unit,
    scope: CoroutineScope,
    manager: DesktopAvailability,
    error: MutableState<Boolean>,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A missing season or episode shows as 0, so season 2 with no episode reads " · T2
                // E0". A movie shows only its name.
                Text(row.meta.name + (row.video?.let { " · T${it.season ?: 0} E${it.episode ?: 0}" } ?: ""))
                Text(
                    if (row.availableAt > 0) "Já há fontes disponíveis." else "À espera de fontes.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A positive availableAt marks an entry where sources were found, and poll writes 0
            // while it is still waiting.
            if (row.availableAt > 0) TextButton(OpenRowAction(open, row), Modifier.focusRing()) { Text("Abrir") }
            TextButton(RemoveRowAction(scope, manager, row, error), Modifier.focusRing()) { Text("Remover") }
        }
    }
}

/**
 * The availability notices of one owner, sealed with DPAPI. poll() asks [check] again for every
 * notice still waiting whose last check is 15 minutes old, while [owns] holds.
 */
class DesktopAvailability internal constructor(
    private val path: Path,
    private val owns: () -> Boolean,
    private val check: suspend (Meta, Video) -> Boolean,
) {
    /**
     * A file over 4,194,304 bytes makes require throw from the constructor, and a missing file
     * starts an empty list.
     */
    private val state = MutableStateFlow(
        if (Files.exists(path)) {
            require(Files.size(path) <= 4_194_304)
            protocolJson.decodeFromString<List<DesktopAvailabilityEntry>>(Crypt32Util.cryptUnprotectData(Files.readAllBytes(path)).decodeToString())
        } else emptyList(),
    )
    val rows: StateFlow<List<DesktopAvailabilityEntry>> = state
    private val mutex = Mutex()

    /**
     * The duplicate check and the append share one lock, so two concurrent calls cannot both add
     * the same title. The stored meta has its videos list emptied.
     */
    suspend fun watch(meta: Meta, video: Video?) = mutex.withLock {
        if (state.value.none { it.meta.id == meta.id && it.meta.type == meta.type && it.video?.id == video?.id }) {
            save(state.value + DesktopAvailabilityEntry(meta = meta.copy(videos = emptyList()), video = video, checkedAt = System.currentTimeMillis()))
        }
    }

    /**
     * An unknown id leaves the list unchanged, but the file is still rewritten.
     */
    suspend fun remove(id: String) = mutex.withLock { save(state.value.filterNot { it.id == id }) }

    /** Returns the notices that found sources in this round. */
    suspend fun poll(): List<DesktopAvailabilityEntry> {
        val found = mutableListOf<DesktopAvailabilityEntry>()
        // The loop walks the list as it was when the loop started, so entries added during a round
        // wait for the next call.
        for (row in state.value) {
            val now = System.currentTimeMillis()
            // Example: with checkedAt at 1,000,000 and now at 1,900,000, the gap is 900,000, which
            // is outside 0 until 900,000, so the entry is checked. A negative gap, from a clock
            // set back, is also outside the range and gets checked.
            if (row.availableAt > 0 || now - row.checkedAt in 0 until 15 * 60_000L) continue
            // This is tested before each check, and it ends the whole round as soon as it fails.
            if (!owns()) break
            // A movie has no video: its own id stands for it, as in the source queries.
            val available = try {
                check(row.meta, row.video ?: Video(row.meta.id))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                false
            }
            val next = row.copy(checkedAt = now, availableAt = if (available) now else 0)
            // Only the save is locked, not the check. Replacing by id means an entry removed while
            // it was being checked stays removed.
            mutex.withLock { save(state.value.map { if (it.id == row.id) next else it }) }
            if (available) found += next
        }
        return found
    }

    private fun save(rows: List<DesktopAvailabilityEntry>) {
        // If the write throws, state is not updated and the flow keeps the previous list.
        atomicWrite(path, Crypt32Util.cryptProtectData(protocolJson.encodeToString(rows).toByteArray()))
        state.value = rows
    }
}

