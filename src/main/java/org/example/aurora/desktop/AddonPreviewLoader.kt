/*
 * Loads a preview of the add-on at the address held in shared Compose state, writing the preview
 * or an error message back to that state. The built-in service manifest is installed directly
 * instead. Loading is cleared at the end of every outcome.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient

internal class AddonPreviewLoader(
    private val installPack: () -> Unit,
    private val client: AddonClient,
    private val url: MutableState<String>,
    private val preview: MutableState<Addon?>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun load() {
        try {
            // The built-in service manifest is installed directly instead of being previewed
            if (url.value.trim() == "https://pack-host.example/service/manifest.json") {
                installPack()
                return
            }
            preview.value = client.preview(url.value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            message.value = "Não foi possível validar este add-on."
        } finally {
            // This also runs after the early return for the built-in manifest and after
            // cancellation.
            loading.value = false
        }
    }

}
