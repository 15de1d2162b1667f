/*
 * Matches overlay entries whose owner is this exact object instance.
 */
package org.example.aurora.desktop

internal class EntryOwnerPredicate(private val owner: Any) : (OverlayHost.Entry) -> Boolean {
    override fun invoke(it: OverlayHost.Entry): Boolean = it.owner === owner
}
