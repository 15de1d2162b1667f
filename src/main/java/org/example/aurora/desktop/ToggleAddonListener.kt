/*
 * Switch listener that passes update a copy of the installation's list with one add-on's enabled
 * flag changed.
 */
package org.example.aurora.desktop

import org.example.aurora.addons.Addon

internal class ToggleAddonListener(
    private val update: (List<Addon>) -> Unit,
    private val installation: Installation,
    private val addon: Addon,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Entries matching by manifest id get a copy with the new flag, while order and other
        // entries are kept.
        update(installation.addons.map { candidate ->
            if (candidate.manifest.id == addon.manifest.id) candidate.copy(enabled = enabled) else candidate
        })
    }
}
