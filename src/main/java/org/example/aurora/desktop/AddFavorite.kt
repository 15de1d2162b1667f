/*
 * Marks the given meta as a favorite in the synchronized library.
 */
package org.example.aurora.desktop

import org.example.aurora.addons.Meta

internal fun addFavorite(current: DesktopLibrarySync, meta: Meta) {
    current.favorite(meta)
}
