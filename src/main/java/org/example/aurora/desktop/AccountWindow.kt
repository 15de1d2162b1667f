/*
 * A Compose Desktop dialog where a signed-in member edits the selected profile's name, avatar,
 * photo and PIN, changes the account password, and dismisses replies to reported problems. Each
 * save except the photo pick goes through the local action helper. It blocks concurrent requests
 * with the busy flag, runs the suspend call in the dialog's coroutine scope, then fetches a fresh
 * session from member and hands it to updated. Per-profile inputs are keyed on the selected
 * profile id, so choosing another chip resets them. Notifications are loaded once when the dialog
 * enters composition.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.diagnostics.HttpFailure

// Avatar keys and their menu labels, in menu order.
val avatarLabels = linkedMapOf(
    "" to "Inicial",
    "father" to "\uD83D\uDC68 Pai",
    "mother" to "\uD83D\uDC69 Mãe",
    "boy" to "\uD83D\uDC66 Rapaz",
    "girl" to "\uD83D\uDC67 Rapariga",
    "dog" to "\uD83D\uDC36 Cão",
    "cat" to "\uD83D\uDC31 Gato",
    "fox" to "\uD83E\uDD8A Raposa",
    "panda" to "\uD83D\uDC3C Panda",
    "robot" to "\uD83E\uDD16 Robô",
    "astronaut" to "\uD83E\uDDD1\u200D\uD83D\uDE80 Astronauta",
)

/**
 * Renders the account dialog for one session. updated receives the refreshed session after each
 * successful save, and close is only invoked when no request is running.
 */
@Composable
fun AccountWindow(
    member: MemberClient,
    session: Session,
    updated: (Session) -> Unit,
    close: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // Remembered without a key, so it keeps the Profile object chosen earlier even after session
    // changes; the chips match it by id only. It starts as the first profile, or null when the
    // session has none.
    var selected by remember { mutableStateOf(session.profiles.firstOrNull()) }
    val profile = selected
    // Keyed on profile?.id, so selecting another profile discards the unsaved name, PINs and
    // avatar and reloads them from the new selection.
    var name by remember(profile?.id) { mutableStateOf(profile?.name.orEmpty()) }
    var oldPin by remember(profile?.id) { mutableStateOf("") }
    var profilePin by remember(profile?.id) { mutableStateOf("") }
    var avatar by remember(profile?.id) { mutableStateOf(profile?.avatar.orEmpty()) }
    var notifications by remember { mutableStateOf(emptyList<JsonObject>()) }
    // The Unit key runs this once per entry into composition. Cancellation is rethrown so closing
    // the dialog stops the request instead of treating it as a failure.
    LaunchedEffect(Unit) {
        try {
            val response = member.request("v1/problem-notifications")
            // getValue throws when the "notifications" key is absent; the catch below then leaves
            // the list empty.
            notifications = response.getValue("notifications").jsonArray.map { it.jsonObject }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            // Failures leave the notification list empty.
        }
    }
    // Runs task as a guarded save. message is cleared at the start and set to "Guardado." only
    // after both the task and the session refresh succeed.
    fun action(task: suspend () -> Unit) {
        // Re-entrancy guard: a second click while a save is in flight is ignored rather than
        // queued.
        if (busy) return
        busy = true
        message = null
        scope.launch {
            try {
                task()
                // The refresh runs inside the same try, so a failing session() call is reported
                // like a failed save even though the task already completed.
                updated(member.session())
                message = "Guardado."
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // Server errors surface their own message; any other exception shows the generic
                // retry text.
                message = if (failure is HttpFailure) {
                    failure.message
                } else {
                    "Não foi possível guardar. Tenta novamente."
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the controls are always
                // re-enabled.
                busy = false
            }
        }
    }
    // The dismiss callback is ignored while busy, so the dialog cannot close mid-request.
    InAppDialog({ if (!busy) close() }, "A tua conta", 760.dp, 640.dp) {
        val scroll = rememberScrollState()
        // The Box lets the scrollbar overlay the right edge; the 24 dp end padding on the column
        // keeps content clear of it.
        Box(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 8.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(session.member.username, style = MaterialTheme.typography.headlineSmall)
                        Text("${session.member.maxDevices} dispositivo(s) · ${session.member.maxProfiles} perfil(is)", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                message?.let { Text(it) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                AccountSection {
                    Text("Perfis", style = MaterialTheme.typography.titleLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips are disabled while busy, so the target profile cannot change under
                        // a running request.
                        session.profiles.forEach {
                            FilterChip(
                                selected = selected?.id == it.id,
                                onClick = { selected = it },
                                label = { Text(it.name) },
                                modifier = Modifier.focusRing(),
                                enabled = !busy,
                            )
                        }
                    }
                    if (profile != null) {
                        // The preview uses a copy carrying the unsaved avatar, so a menu choice or
                        // picked photo shows before it is saved.
                        ProfileAvatar(profile.copy(avatar = avatar))
                        OutlinedTextField(
                            name,
                            { name = it.take(40) },
                            modifier = Modifier.focusRing().fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Novo nome") },
                            singleLine = true,
                        )
                        // Sends the trimmed name; the button stays disabled while the name is
                        // blank or whitespace only.
                        Button(
                            { action { member.renameProfile(profile.id, name.trim()) } },
                            modifier = Modifier.focusRing(),
                            enabled = !busy && name.isNotBlank(),
                        ) { Text("Renomear perfil") }
                        var avatarMenu by remember { mutableStateOf(false) }
                        Box {
                            OutlinedButton({ avatarMenu = true }, modifier = Modifier.focusRing(), enabled = !busy) {
                                // Falls back to "Fotografia" when the current avatar value is not
                                // one of the menu keys, e.g. after a photo was chosen.
                                Text(avatarLabels[avatar] ?: "Fotografia")
                            }
                            DropdownMenu(avatarMenu, { avatarMenu = false }) {
                                avatarLabels.forEach { (value, label) ->
                                    DropdownMenuItem({ Text(label) }, {
                                        avatar = value
                                        avatarMenu = false
                                    })
                                }
                            }
                        }
                        OutlinedButton({
                            val picker = JFileChooser().apply {
                                dialogTitle = "Escolher fotografia"
                                fileFilter = FileNameExtensionFilter("Imagens", "jpg", "jpeg", "png")
                            }
                            // showOpenDialog blocks until the chooser closes; a null parent
                            // centres it on screen.
                            if (picker.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                                // Bypasses action: busy is handed to choosePhoto through the last
                                // callback, so clearing it depends on that function, and no
                                // session refresh or "Guardado." follows.
                                busy = true
                                scope.launch { choosePhoto(picker, { avatar = it }, { message = it }, { busy = it }) }
                            }
                        }, modifier = Modifier.focusRing(), enabled = !busy) {
                            Text("Escolher fotografia")
                        }
                        // oldPin is shared by the avatar and PIN buttons; input keeps digits only
                        // and at most 6 of them.
                        OutlinedTextField(
                            oldPin,
                            { oldPin = it.filter(Char::isDigit).take(6) },
                            modifier = Modifier.focusRing(),
                            enabled = !busy,
                            label = { Text("PIN do perfil") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        Button(
                            { action { member.updateProfileAvatar(profile.id, avatar, oldPin.ifEmpty { null }); oldPin = "" } },
                            modifier = Modifier.focusRing(),
                            enabled = !busy,
                        ) { Text("Guardar avatar") }
                        OutlinedTextField(
                            profilePin,
                            { profilePin = it.filter(Char::isDigit).take(6) },
                            modifier = Modifier.focusRing(),
                            enabled = !busy,
                            label = { Text("Novo PIN") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        Button(
                            { action { member.setProfilePin(profile.id, oldPin.ifEmpty { null }, profilePin); profilePin = ""; oldPin = "" } },
                            modifier = Modifier.focusRing(),
                            enabled = !busy && (profilePin.isEmpty() || profilePin.length in 4..6),
                        ) { Text("Definir novo PIN") }
                    }
                }
                AccountSection {
                    Text("Segurança da conta", style = MaterialTheme.typography.titleLarge)
                    // Each password field is capped at 128 characters.
                    OutlinedTextField(currentPassword, { currentPassword = it.take(128) }, modifier = Modifier.focusRing(), enabled = !busy, label = { Text("Senha atual") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    OutlinedTextField(newPassword, { newPassword = it.take(128) }, modifier = Modifier.focusRing(), enabled = !busy, label = { Text("Nova senha") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    OutlinedTextField(confirmation, { confirmation = it.take(128) }, modifier = Modifier.focusRing(), enabled = !busy, label = { Text("Confirmar nova senha") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    // All three fields are cleared only after changeCredentials returns. The
                    // button needs a non-empty current password and a new password of at least 8
                    // characters that equals the confirmation, so a 7-character one keeps it
                    // disabled.
                    Button(
                        { action { member.changeCredentials(currentPassword, newPassword); currentPassword = ""; newPassword = ""; confirmation = "" } },
                        modifier = Modifier.focusRing(),
                        enabled = !busy && currentPassword.isNotEmpty() && newPassword.length >= 8 && newPassword == confirmation,
                    ) { Text("Alterar credenciais") }
                }
                // The header shows only when at least one notification is loaded.
                if (notifications.isNotEmpty()) {
                    HorizontalDivider()
                    Text("Respostas aos teus problemas", style = MaterialTheme.typography.titleLarge)
                }
                notifications.forEach { notice ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            // A notice without a "response" field renders as empty text; a
                            // non-primitive value makes jsonPrimitive throw.
                            Text(notice["response"]?.jsonPrimitive?.content.orEmpty())
                            TextButton({
                                // Unlike the other inputs, this button is not disabled while busy,
                                // but action ignores clicks during a running request.
                                action {
                                    member.markProblemNotificationRead(notice)
                                    // Removal happens only after the server call succeeds. The
                                    // minus operator drops the first element equal to the notice,
                                    // and JsonObject compares by content.
                                    notifications = notifications - notice
                                }
                            }, modifier = Modifier.focusRing()) { Text("Marcar como lida") }
                        }
                    }
                }
            }
            // Shares the column's scroll state, so dragging the bar and scrolling the content stay
            // in sync.
            VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * Groups one section's controls on a rounded surface-container panel with 20 dp padding and 12 dp
 * spacing between children.
 */
@Composable
private fun AccountSection(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}
