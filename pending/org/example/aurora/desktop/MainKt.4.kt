package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Secondary text colour used for card descriptions.
 */
private val muted = Color(0xFFACB9CD)

// Masked PIN entry that keeps only digits, at most six of them.
@Composable
private fun PinField(offlinePin: MutableState<String>) {
    val pin = offlinePin.value
    // The filter runs on every edit, paste included: pasting "12-34 5678" stores "123456", and
    // dropped characters never reach offlinePin.
    OutlinedTextField(
        value = pin,
        onValueChange = { offlinePin.value = it.filter(Char::isDigit).take(6) },
        modifier = Modifier.focusRing(),
        label = { Text("Offline PIN") },
        visualTransformation = PasswordVisualTransformation(),
    )
}

@Composable
private fun RemoveButton(
    scope: CoroutineScope,
    member: MemberClient,
    store: DesktopStore,
    vault: WindowsVault,
    offline: OfflineDownloads,
    confirmRemove: MutableState<Boolean>,
    session: MutableState<org.example.aurora.core.state.AuthSession?>,
    profile: MutableState<org.example.aurora.core.state.MemberProfile?>,
    installation: MutableState<WindowsInstallation?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The confirmation flag is cleared before the action is launched, so the prompt closes on the
    // click itself rather than when removal ends.
    TextButton(onClick = {
        confirmRemove.value = false
        launchAction(
            scope,
            busy,
            error,
            installation,
            member,
            removeMemberAction(
                member = member,
                store = store,
                vault = vault,
                offline = offline,
                installation = installation,
                session = session,
                profile = profile,
            ),
        )
    }, modifier = Modifier.focusRing()) { Text("Remove") }
}

@Composable
private fun CancelRemoveButton(confirmRemove: MutableState<Boolean>) {
    // Dismisses the removal prompt without launching anything.
    TextButton(
        onClick = { confirmRemove.value = false },
        modifier = Modifier.focusRing(),
    ) {
        Text("Cancel")
    }
}

@Composable
private fun LogoutButton(
    scope: CoroutineScope,
    member: MemberClient,
    vault: WindowsVault,
    offline: OfflineDownloads,
    confirmLogout: MutableState<Boolean>,
    session: MutableState<org.example.aurora.core.state.AuthSession?>,
    profile: MutableState<org.example.aurora.core.state.MemberProfile?>,
    offlineGrant: MutableState<OfflineVaultCrypto?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    installation: MutableState<WindowsInstallation?>,
) {
    // As with Remove, the prompt closes before the action runs; logout hands offlineGrant to its
    // action, whereas removal hands it store and installation.
    TextButton(onClick = {
        confirmLogout.value = false
        launchAction(
            scope,
            busy,
            error,
            installation,
            member,
            logoutMemberAction(
                member = member,
                vault = vault,
                offline = offline,
                session = session,
                profile = profile,
                offlineGrant = offlineGrant,
            ),
        )
    }, modifier = Modifier.focusRing()) { Text("Logout") }
}

@Composable
private fun CancelLogoutButton(confirmLogout: MutableState<Boolean>) {
    // Cancel only clears the flag; no action is launched and busy and error stay as they were.
    TextButton(
        onClick = { confirmLogout.value = false },
        modifier = Modifier.focusRing(),
    ) {
        Text("Cancel")
    }
}

@Composable
private fun CenterCardBody(
    title: String,
    description: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Content becomes further children of this column, so the 18dp spacing also separates it from
    // the description.
    Column(
        modifier = Modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(description, color = muted)
        content()
    }
}
