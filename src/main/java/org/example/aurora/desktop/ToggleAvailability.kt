/*
 * With no entry, starts watching the meta and optional video; otherwise removes the existing entry
 * by id.
 */
package org.example.aurora.desktop

import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video

internal suspend fun toggleAvailability(
    manager: DesktopAvailability,
    entry: DesktopAvailabilityEntry?,
    meta: Meta,
    video: Video?,
) {
    if (entry == null) {
        manager.watch(meta, video)
    } else {
        manager.remove(entry.id)
    }
}
