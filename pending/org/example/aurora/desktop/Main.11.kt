package org.example.aurora.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.example.aurora.addons.Meta
import org.example.aurora.diagnostics.HttpFailure

// Runs one action at a time; a second call while busy is ignored.
private fun desktopAppContentAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
    member: MemberClient,
    block: suspend () -> Unit,
) {
    // busy is checked and set on the caller's thread before launch, so two quick taps cannot both
    // start an action.
    if (busy.value) return
    busy.value = true; error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error message.
            throw e
        } catch (e: Exception) {
            // Reporting runs in its own coroutine, so the message and the busy reset don't wait
            // for it. Only managed installations report.
            if (installation.value.managed) scope.launch { reportFailure(member, e) }
            // Only an HttpFailure's own message is shown. Any other exception gets the generic
            // text.
            error.value = if (e is HttpFailure) e.message else "Não foi possível concluir. Verifica a ligação e tenta novamente."
        } finally {
            // Runs on success, failure and cancellation, so busy cannot stay stuck at true.
            busy.value = false
        }
    }
}

@Composable
private fun RowScope.UsernameText(session: MutableState<Session?>) {
    // Requires a non-null session. With a null session this throws during composition.
    Text(session.value!!.member.username)
}

@Composable
private fun RowScope.AccountLabel(unreadProblems: MutableState<Int>) {
    val unread = unreadProblems.value
    // For example, 3 unread shows "Conta · 3 resposta(s)". Zero or a negative count shows just
    // "Conta".
    Text(if (unread > 0) "Conta · $unread resposta(s)" else "Conta")
}

private fun loginAction(
    member: MemberClient,
    offline: OfflineDownloads,
    installation: MutableState<Installation>,
    session: MutableState<Session?>,
    sessionVerifiedAt: MutableState<Long?>,
    vault: WindowsVault,
    profile: MutableState<Profile?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    u: String,
    p: String,
    r: Boolean,
) {
    desktopAppContentAction(scope, busy, error, installation, member) {
        signInWithCredentials(member, u, p, r, offline, installation, session, sessionVerifiedAt, vault, profile)
    }
}

@Composable
private fun ColumnScope.ActionButton(
    scope: CoroutineScope,
    member: MemberClient,
    busy: MutableState<Boolean>,
    session: MutableState<Session?>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
) {
    // The lambda is rebuilt only when scope or member change. The other arguments are state
    // holders whose values are read at click time.
    Button(
        onClick = remember(scope, member) {
            { retryAction(member, session, scope, busy, error, installation) }
        },
        modifier = Modifier.focusRing(),
        enabled = !busy.value,
    ) {
        Text("Tentar novamente")
    }
}

private fun retryAction(
    member: MemberClient,
    session: MutableState<Session?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
) {
    desktopAppContentAction(scope, busy, error, installation, member) { verifySession(member, session) }
}

private fun unlockAction(
    member: MemberClient,
    offline: OfflineDownloads,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<Installation>,
    p: Profile,
    pin: String,
) {
    desktopAppContentAction(scope, busy, error, installation, member) { unlockProfile(member, p, pin, offline, session, profile) }
}

private fun applyNextAction(
    store: DesktopStore,
    installation: MutableState<Installation>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    member: MemberClient,
    next: List<Installation>,
) {
    desktopAppContentAction(scope, busy, error, installation, member) { applyNext(store, next, installation) }
}

private fun checkAction(
    store: DesktopStore,
    installation: MutableState<Installation>,
    profile: MutableState<Profile?>,
    session: MutableState<Session?>,
    checking: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    member: MemberClient,
) {
    desktopAppContentAction(scope, busy, error, installation, member) { checkInstallation(store, installation, profile, session, checking) }
}

private fun metaAction(
    store: DesktopStore,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    installation: MutableState<Installation>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    member: MemberClient,
    meta: Meta,
) {
    desktopAppContentAction(scope, busy, error, installation, member) {
        applyMeta(store, meta, installation, session, profile)
    }
}


private fun onSessionChanged(
    offline: OfflineDownloads,
    session: MutableState<Session?>,
    profile: MutableState<Profile?>,
    it: Session,
) {
    session.value = it
    // profile.value is read before it is replaced. The selection survives only if the new session
    // has a profile with the same id; otherwise it becomes null.
    profile.value = it.profiles.find { p -> p.id == profile.value?.id }
    // Offline downloads are dropped on every session change.
    offline.clear()
}

@Composable
private fun OfflineButton(
    scope: CoroutineScope,
    member: MemberClient,
    offline: OfflineDownloads,
    offlinePin: MutableState<String>,
    error: MutableState<String?>,
    offlineGrant: MutableState<String?>,
    offlineDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    installation: MutableState<Installation>,
) {
    // This button has no enabled flag. Clicks made while busy are dropped by the guard in
    // desktopAppContentAction.
    TextButton(
        onClick = remember(scope, member, offline) {
            { offlineAction(offline, offlinePin, error, offlineGrant, offlineDialog, scope, busy, installation, member) }
        },
        modifier = Modifier.focusRing(),
    ) {
        Text("Confirmar")
    }
}

private fun offlineAction(
    offline: OfflineDownloads,
    offlinePin: MutableState<String>,
    error: MutableState<String?>,
    offlineGrant: MutableState<String?>,
    offlineDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    installation: MutableState<Installation>,
    member: MemberClient,
) {
    desktopAppContentAction(scope, busy, error, installation, member) { downloadOffline(offline, offlinePin, error, offlineGrant, offlineDialog) }
}

@Composable
private fun CloseDialogButton(offlineDialog: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { offlineDialog.value = false } },
        modifier = Modifier.focusRing(),
    ) {
        Text("Cancelar")
    }
}
