/*
 * Reads the selected image on the IO dispatcher, passes it to avatar, and resets busy in every
 * outcome.
 */
package org.example.aurora.desktop

import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun choosePhoto(
    chooser: JFileChooser,
    avatar: (String) -> Unit,
    message: (String) -> Unit,
    busy: (Boolean) -> Unit,
) {
    try {
        avatar(withContext(Dispatchers.IO) { loadPhoto(chooser) })
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of showing the image message.
        throw error
    } catch (error: Exception) {
        message("Escolhe uma imagem JPG ou PNG até 8 MB e 16 megapíxeis.")
    } finally {
        busy(false)
    }
}
