/*
 * Builds one owner's synchronized library, backed by a per-owner file in the store directory, with
 * an addon lookup for each meta and sync requests sent through the member client. Failures are
 * reported from a coroutine, and the library is seeded with the owner's saved favorites and watch
 * history before it is returned.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import org.example.aurora.iptv.iptvId

internal fun loadSynchronizedLibrary(
    store: DesktopStore,
    owner: String,
    addonsState: State<List<Addon>>,
    member: MemberClient,
    credential: String,
    profileId: String,
    installation: Installation,
    history: WatchHistory,
    scope: CoroutineScope
): DesktopLibrarySync {
    // The file name comes from the owner through iptvId, so each owner gets a separate file.
    val location = store.directory.resolve("library-${iptvId(owner)}.dpapi")
    // The addonId lambda reads addonsState.value on each call, so it sees later changes to the
    // addon list.
    val source = DesktopLibrarySync(
        path = location,
        owner = owner,
        addonId = { enabledAddonId(addonsState.value, it) },
        request = SyncPayload(member, credential, profileId)::sync
    )
    // Failures are reported in a new coroutine in the given scope, so the call that reports a
    // failure returns without waiting.
    source.failure = { failure ->
        scope.launch { member.reportError(failure) }
    }
    // Only this owner's history entries are passed, and a missing favorites entry becomes an empty
    // list.
    source.seed(installation.favorites[owner].orEmpty(), history.entries.value.filter { it.owner == owner })
    return source
}

/**
 * Returns the manifest id of the first enabled addon that supports the meta resource for this type
 * and id, or an empty string when none match.
 */
private fun enabledAddonId(addons: List<Addon>, meta: Meta): String = addons
    .firstOrNull { addon ->
        addon.enabled &&
            addon.manifest.supports(
                resource = "meta",
                type = meta.type,
                id = meta.id
            )
    }
    ?.manifest
    ?.id
    .orEmpty()
