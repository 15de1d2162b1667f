/*
 * Removes one add-on by passing update the installation's list with every entry of the same
 * manifest id filtered out.
 */
package org.example.aurora.desktop

import org.example.aurora.addons.Addon

internal class RemoveAddonAction(
    private val update: (List<Addon>) -> Unit,
    private val installation: Installation,
    private val addon: Addon,
) : () -> Unit {
    override fun invoke() {
        update(installation.addons.filterNot { it.manifest.id == addon.manifest.id })
    }
}
