package org.example.aurora.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// Background colour of the centred card.
private val panel = Color(0xFF152033)

@Composable
private fun CenterCard(title: String, description: String, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
        // The width cap keeps the card narrow on wide windows, while the outer padding keeps a
        // margin on small ones.
        Surface(Modifier.widthIn(max = 480.dp), shape = RoundedCornerShape(24.dp), color = panel) {
            Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Column {
                    Text(title, style = MaterialTheme.typography.labelMedium)
                    Text(description)
                }
                // Caller content gets the same 18dp spacing as the header block above it.
                content()
            }
        }
    }
}

@Composable
private fun Login(busy: Boolean,
                  login: (String, String, Boolean) -> Unit,
                  remove: () -> Unit,
                  offline: (() -> Unit)? = null) {
    // These fields live only while Login stays in the composition and start empty each time it
    // re-enters.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var reveal by remember { mutableStateOf(false) }
    var register by remember { mutableStateOf(false) }
    CenterCard(
        title = if (register) "Criar conta" else "Bem-vindo à Aurora",
        description = "A tua conta Aurora, também no computador."
    ) {
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The reveal checkbox only changes how the password is drawn; the stored value is the same
        // either way.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (reveal)
                VisualTransformation.None
            else
                PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(reveal, { reveal = it })
            Text("Mostrar password")
        }
        // Switching between sign-in and create keeps what was already typed in both fields.
        TextButton({ register = !register }) {
            Text(if (register) "Já tenho conta" else "Criar nova conta")
        }
        // The local-mode button appears only when a callback is passed; the default of null hides
        // it.
        if (offline != null) {
            TextButton(offline) { Text("Abrir modo local") }
        }
        // Only the username is trimmed, because spaces in a password are significant. The third
        // argument tells the caller whether to create an account or sign in. The button is
        // disabled while busy, so a request can't be sent twice.
        Button({ login(username.trim(), password, register) }, Modifier.fillMaxWidth(), !busy) {
            Text(
                if (busy) "A trabalhar…"
                else if (register) "Criar conta" else "Entrar"
            )
        }
        OutlinedButton(remove, Modifier.fillMaxWidth()) {
            Text("Remover esta conta deste equipamento")
        }
    }
}
