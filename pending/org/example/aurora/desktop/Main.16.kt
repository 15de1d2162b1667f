package org.example.aurora.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.example.aurora.addons.Meta

@Composable
fun Poster(url: String?, modifier: Modifier) {
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = url?.let { loadPosterBitmap(it) }
    }

    Box(modifier) {
        bitmap?.let { Image(bitmap = it, contentDescription = null) }
    }
}

@Composable
fun SynchronizedWorkspace(
    store: DesktopStore,
    installation: Installation,
    session: Session,
    profile: Profile,
    busy: Boolean,
    member: MemberClient,
    update: (Installation) -> Unit,
    installPack: () -> Unit,
    favorite: (Meta) -> Unit,
    removePack: () -> Unit,
) {
    val owner = session.owner
    // Keyed on owner, so switching owner discards the previous owner's sync, failure flag and
    // retry count.
    var sync by remember(owner) { mutableStateOf<DesktopLibrarySync?>(null) }
    var failure by remember(owner) { mutableStateOf(false) }
    var retry by remember(owner) { mutableStateOf(0) }
    // Lets the availability effect, keyed only on owner, read the latest addons without restarting
    // each time they change.
    val addons by rememberUpdatedState(installation.addons)
    var availability by remember(owner) { mutableStateOf<DesktopAvailability?>(null) }
    var availabilityFailed by remember(owner) { mutableStateOf(false) }

    // Bumping retry relaunches the sync, and failure is cleared first so the workspace shows while
    // it reloads.
    LaunchedEffect(owner, retry) {
        failure = false
        try {
            sync = store.sync(owner)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so an effect restarted by a new owner or retry isn't
            // reported as a sync failure.
            throw cause
        } catch (_: Throwable) {
            failure = true
        }
    }

    LaunchedEffect(owner) {
        availabilityFailed = false
        try {
            availability = DesktopAddons.availability(addons)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            availabilityFailed = true
        }
    }

    // This early return skips the workspace, but the availability effect above has already
    // launched.
    if (failure) {
        SyncFailure(onRetry = { retry += 1 })
        return
    }

    // Stays null until the sync completes, so the installation's own favorites are shown until
    // then.
    val state = sync?.state
    var saveError by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        if (saveError) {
            Text("Favorite could not be saved.")
        }
        if (availabilityFailed) {
            Text("Addon availability could not be checked.")
        }
        availability?.let { AvailabilityNotice(it) }
        Box(Modifier.weight(1f)) {
            Workspace(
                store.directory,
                // Synced favorites replace the local ones for this owner.
                if (state == null) installation
                else installation.copy(favorites = installation.favorites + (owner to state.favorites)),
                session,
                profile,
                busy,
                member,
                update,
                installPack,
                { m: Meta ->
                    val current = sync
                    // Before any sync exists, favorites go through the caller's local callback.
                    if (current == null) {
                        favorite(m)
                    } else {
                        // Runs on the composition's scope, so a pending save is cancelled once
                        // this leaves composition.
                        scope.launch {
                            try {
                                current.favorite(m)
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (_: Throwable) {
                                saveError = true
                            }
                        }
                    }
                },
                removePack,
            )
        }
    }
}
