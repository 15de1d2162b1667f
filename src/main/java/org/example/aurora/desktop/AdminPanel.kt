/*
 * Renders an account-management screen that searches and pages through user records fetched
 * through the member client, with two dialogs: one to create an account and one to set device and
 * profile limits for a selected record. A keyed effect reloads the list whenever the search text,
 * page offset or revision counter changes. Changes go through action, which bumps the revision on
 * success so the list is fetched again. The loading and error states are shared by the list load,
 * both dialogs and the item rows, so one busy flag gates every button and one message shows
 * wherever error text is drawn.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.diagnostics.HttpFailure

@Composable
fun AdminPanel(member: MemberClient) {
    val scope = rememberCoroutineScope()
    // Holds the records as returned by the server; each one needs an "id" entry, because that
    // entry is used as its list key.
    val users = remember { mutableStateOf(listOf<JsonObject>()) }
    val query = remember { mutableStateOf("") }
    val offset = remember { mutableStateOf(0) }
    // Has no meaning of its own: incrementing it, as action does after a successful block, asks
    // for a reload without changing the query or offset.
    val revision = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val adminUser = remember { mutableStateOf("") }
    val adminPassword = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(false) }
    // The record chosen for limit editing; while it is non-null the limits dialog below is shown,
    // and setting it to null closes it.
    val entitlement = remember { mutableStateOf<JsonObject?>(null) }
    val maxDevices = remember { mutableStateOf(1) }
    val maxProfiles = remember { mutableStateOf(1) }
    // A change to any key cancels the running effect and starts a new one, so each keystroke
    // cancels the previous 250 ms wait; typing "abc" quickly sends a single request, with query
    // "abc".
    LaunchedEffect(query.value, offset.value, revision.value) {
        loading.value = true
        try {
            // Short pause so that typing in the search field doesn't fire a request per key.
            delay(250)
            try {
                // The offset is sent as a string parameter. A response without a "users" array
                // makes getValue throw, and the generic load message is shown.
                val payload = member.request(
                    "v1/admin/users",
                    query = mapOf("query" to query.value, "offset" to offset.value.toString()))
                users.value = payload.getValue("users").jsonArray.map { it.jsonObject }
                error.value = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error.value = "Não foi possível carregar as contas."
            }
        } finally {
            // This also runs on cancellation; the replacing effect sets the flag back to true
            // straight away.
            loading.value = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                "Gestão de clientes", style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f))
            // The fields are cleared before the dialog opens so that an earlier entry does not
            // reappear.
            Button(
                onClick = {
                    adminUser.value = ""
                    adminPassword.value = ""
                    active.value = false
                    adding.value = true
                }, modifier = Modifier.focusRing()) { AdminPanelLabel2038817779() }
            // Opens the admin web page in the system browser through java.awt.Desktop.
            OutlinedButton(onClick = { Desktop.getDesktop().browse(URI("https://service.example/admin/")) }, modifier = Modifier.focusRing()) { AdminPanelLabel1795348049() }
        }
        // The query is capped at 32 characters, and the offset goes back to 0 so that a new search
        // starts on its first page.
        OutlinedTextField(
            value = query.value, onValueChange = {
                query.value = it.take(32)
                offset.value = 0
            }, label = { AdminPanelLabel642992121() }, singleLine = true, modifier = Modifier.focusRing())
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        LazyColumn(
            Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying rows by the record's "id" keeps each row's state with its record when the
            // list changes; a record without "id" throws here.
            items(users.value.size, key = { users.value[it].getValue("id").jsonPrimitive.content }) { index ->
                AdminItemContent(
                    users.value, scope, member, loading, error, revision, entitlement, maxDevices,
                    maxProfiles)(this, index)
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // Pages move by 100 and the previous step stops at zero: from offset 100 it goes to 0,
            // and at 0 the button is disabled.
            TextButton(
                enabled = !loading.value && offset.value > 0,
                onClick = { offset.value = maxOf(offset.value - 100, 0) },
                modifier = Modifier.focusRing()) { AdminPanelLabel506386935() }
            // Only a full page of exactly 100 enables the next step. If the total is a multiple of
            // 100, the last step loads an empty page.
            TextButton(
                enabled = !loading.value && users.value.size == 100,
                onClick = { offset.value += 100 }, modifier = Modifier.focusRing()) { AdminPanelLabel891850766() }
        }
    }
    if (adding.value) {
        // Clicking outside is ignored while busy, so the dialog stays open while a create request
        // is running.
        AlertDialog(
            onDismissRequest = { if (!loading.value) adding.value = false }, title = { AdminPanelLabel2136262938() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        adminUser.value, { adminUser.value = it.take(32) }, enabled = !loading.value,
                        label = { AdminPanelLabel1663319991() }, singleLine = true, modifier = Modifier.focusRing())
                    // The password is masked and capped at 128 characters. Confirm needs at least
                    // 8 characters here and a non-blank user name.
                    OutlinedTextField(
                        adminPassword.value, { adminPassword.value = it.take(128) },
                        enabled = !loading.value, label = { AdminPanelLabel2098129518() },
                        visualTransformation = PasswordVisualTransformation(), singleLine = true,
                        modifier = Modifier.focusRing())
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        Checkbox(
                            checked = active.value, onCheckedChange = { active.value = it },
                            enabled = !loading.value)
                        Text("Ativar acesso agora")
                    }
                    // The error state is shared, so a failed create shows its message both here
                    // and under the list.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !loading.value && adminUser.value.isNotBlank() &&
                            adminPassword.value.length >= 8,
                    onClick = {
                        scope.action(loading, error, revision) {
                            // Running inside action gives this call the busy guard, the error
                            // reset and the reload on success; an HttpFailure shows its own
                            // message in this dialog.
                            createAdminUser(
                                member, adminUser, adminPassword, active, adding)
                        }
                    }, modifier = Modifier.focusRing()) { AdminPanelLabel1770286303() }
            },
            dismissButton = {
                TextButton(
                    enabled = !loading.value,
                    onClick = {
                        adminPassword.value = ""
                        adding.value = false
                    }, modifier = Modifier.focusRing()) { AdminPanelLabel1700999522() }
            })
    }
    // The non-null record is captured as selected, so the confirm lambda passes the same record
    // even if the state changes afterwards.
    entitlement.value?.let { selected ->
        AlertDialog(
            onDismissRequest = { if (!loading.value) entitlement.value = null }, title = { AdminPanelLabel1552834603() },
            text = {
                Column(verticalArrangement = Arrangement.Top) {
                    // The text shows the current value even when no chip below matches it.
                    Text("Dispositivos: ${maxDevices.value}")
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        (1..5).forEach {
                            // The chips offer only 1 to 5, and tapping one replaces the value.
                            FilterChip(maxDevices.value == it, { maxDevices.value = it }, {
                                Text(it.toString())
                            }, modifier = Modifier.focusRing())
                        }
                    }
                    Text("Perfis: ${maxProfiles.value}")
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        (1..5).forEach {
                            FilterChip(maxProfiles.value == it, { maxProfiles.value = it }, {
                                Text(it.toString())
                            }, modifier = Modifier.focusRing())
                        }
                    }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !loading.value,
                    onClick = {
                        scope.action(
                            loading, error, revision) {
                            // Sends the captured record with the chosen device and profile counts.
                            updateAdminLimits(member, selected, maxDevices, maxProfiles, entitlement)
                        }
                    }, modifier = Modifier.focusRing()) { AdminPanelLabel1753148870() }
            },
            dismissButton = {
                TextButton(
                    enabled = !loading.value, onClick = { entitlement.value = null },
                    modifier = Modifier.focusRing()) { AdminPanelLabel703279655() }
            })
    }
}

/**
 * Runs a suspend block as a guarded change. It returns without launching anything while busy is
 * set, and that includes a list load, because AdminPanel passes the same loading flag. It clears
 * the old message, increments the revision only after the block succeeds (so a failure leaves the
 * list as it is), and clears busy in finally, also on cancellation.
 */
internal fun CoroutineScope.action(
    busy: MutableState<Boolean>, error: MutableState<String?>, revision: MutableState<Int>,
    block: suspend () -> Unit
) {
    // The check and the set both happen on the calling thread before launch, so a quick second
    // click sees true and starts no second block.
    if (busy.value) return
    busy.value = true
    error.value = null
    launch {
        try {
            block()
            revision.value += 1
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // An HttpFailure shows its own message; a null message leaves no text shown, because
            // the error state is then null.
            error.value = if (exception is HttpFailure) exception.message else "Não foi possível concluir."
        } finally {
            busy.value = false
        }
    }
}

// The texts of these labels are not in the tree: each shows its number as a plain placeholder.
@Composable private fun AdminPanelLabel2038817779() = Text("2038817779")
@Composable private fun AdminPanelLabel1795348049() = Text("1795348049")
@Composable private fun AdminPanelLabel642992121() = Text("642992121")
@Composable private fun AdminPanelLabel506386935() = Text("506386935")
@Composable private fun AdminPanelLabel891850766() = Text("891850766")
@Composable private fun AdminPanelLabel2136262938() = Text("2136262938")
@Composable private fun AdminPanelLabel1663319991() = Text("1663319991")
@Composable private fun AdminPanelLabel2098129518() = Text("2098129518")
@Composable private fun AdminPanelLabel1770286303() = Text("1770286303")
@Composable private fun AdminPanelLabel1700999522() = Text("1700999522")
@Composable private fun AdminPanelLabel1552834603() = Text("1552834603")
@Composable private fun AdminPanelLabel1753148870() = Text("1753148870")
@Composable private fun AdminPanelLabel703279655() = Text("703279655")
