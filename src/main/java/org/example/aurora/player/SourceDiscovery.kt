/*
 * Gathers playable source candidates from addons and publishes a snapshot each time the resolver
 * reports progress. Proven favorites and an audio inventory load in parallel with resolution. Each
 * report merges audio rows, applies the ignore filter, then groups and ranks candidates by quality
 * for the device. Without services, only raw rows reach the snapshot.
 */
package org.example.aurora.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.addons.discoveryStep
import org.example.aurora.addons.isolated

class SourceDiscovery(private val resolver: SourceResolver) {
    suspend fun discover(
        addons: List<Addon>,
        meta: Meta,
        video: Video?,
        services: DiscoveryServices?,
        availableBytes: suspend () -> Long = { Long.MAX_VALUE },
        publish: suspend (DiscoverySnapshot) -> Unit,
    ): Unit = coroutineScope {
        val proven = async { services?.let { discoveryStep("proven", "Fontes comprovadas") { it.proven() } }.orEmpty() }
        val inventory = async {
            if (services == null) {
                emptyList()
            } else {
                // A slow or failing inventory lookup yields no audio rows instead of failing discovery.
                try {
                    withTimeout(2_000) { discoveryStep("audio", "Áudio já identificado") { services.inventory() } }
                } catch (cause: CancellationException) {
                    // Only the 2-second timeout is swallowed; any other cancellation is rethrown
                    // so that cancelling the caller still stops discovery.
                    if (cause is TimeoutCancellationException) emptyList() else throw cause
                } catch (_: Exception) {
                    emptyList()
                }
            }
        }
        resolver.discover(addons, meta, video) { rows, failures, complete, initial ->
            val audio = if (initial || inventory.isCompleted) inventory.await() else emptyList()
            val permitted = isolated {
                discoveryStep("ignored", "Excluir torrents ignorados") {
                    services?.excludeIgnored?.invoke(rows + audio) ?: rows
                }
            }
            // Unlike inventory or favorites, a failing ignore filter aborts discovery rather than
            // letting ignored sources through.
            if (permitted.isFailure) throw DiscoveryPolicyUnavailable()
            val eligible = permitted.getOrThrow()
            val favorites = if (initial || proven.isCompleted) proven.await() else emptyMap()
            val free = availableBytes()
            val groups = discoveryStep("quality", "Agrupar qualidades e ordenar candidatas") {
                if (services == null) {
                    emptyList()
                } else {
                    withContext(Dispatchers.Default) {
                        // Rows with no audio language are grouped under the title's original
                        // language, and "pt" rows under "pt"; rows in any other language are left
                        // out of the groups.
                        deviceQualitySources(eligible.filter { it.audioLanguage == null }, meta.originalLanguage, free, favorites) +
                            deviceQualitySources(eligible.filter { it.audioLanguage == "pt" }, "pt", free, favorites)
                    }
                }
            }
            // The last value counts rows dropped by the ignore filter, e.g. 10 rows plus 2 audio
            // rows with 9 eligible gives 3.
            publish(DiscoverySnapshot(rows, eligible, groups, favorites, failures, complete, rows.size + audio.size - eligible.size))
        }
    }
}
