package org.example.aurora.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp

// Content of the login card: credentials fields, submit and mode toggle, plus optional remove/offline actions.
@Composable private fun ColumnScope.loginContent(
    busy: Boolean,
    login: (String, String, Boolean) -> Unit,
    remove: (() -> Unit)?,
    offline: (() -> Unit)?,
    username: String,
    onUsername: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    reveal: Boolean,
    onReveal: (Boolean) -> Unit,
    register: Boolean,
    onRegister: (Boolean) -> Unit,
) {
    OutlinedTextField(
        username,
        { onUsername(it.take(32)) },
        focusRing(Modifier).fillMaxWidth(),
        enabled = !busy,
        label = { Text("Utilizador") },
        singleLine = true,
    )
    OutlinedTextField(
        password,
        { onPassword(it.take(128)) },
        focusRing(Modifier).fillMaxWidth(),
        enabled = !busy,
        label = { Text("Senha") },
        trailingIcon = {
            TextButton({ onReveal(!reveal) }, focusRing(Modifier)) {
                Text(
                    if (reveal) "Ocultar" else "Mostrar",
                    fontSize = 12.sp,
                )
            }
        },
        visualTransformation = if (reveal) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        singleLine = true,
    )
    // Whitespace-only input counts as blank, so a username or password of only spaces keeps the
    // button disabled.
    val valid = !busy && username.isNotBlank() && password.isNotBlank()
    Button(
        { login(username, password, register); onPassword("") },
        focusRing(Modifier).fillMaxWidth(),
        enabled = valid,
    ) {
        Text(if (register) "Registar" else "Entrar")
    }
    TextButton(
        { onRegister(!register) },
        focusRing(Modifier),
        enabled = !busy,
    ) {
        Text(
            if (register) "Já tenho conta" else "Criar uma conta",
        )
    }
    if (remove != null) {
        TextButton(
            remove,
            focusRing(Modifier),
            enabled = !busy,
        ) { Text("Remover perfil escolhido") }
    }
    if (offline != null) {
        OutlinedButton(
            offline,
            focusRing(Modifier),
            enabled = !busy,
        ) { Text("Continuar offline com uma janela única") }
    }
}

// A profile with a PIN becomes pending and asks for the PIN; otherwise it is selected right away.
private fun selectProfile(
    profile: Profile,
    select: (Profile, String) -> Unit,
    pending: MutableState<Profile?>,
    pin: MutableState<String>,
) {
    if (profile.hasPin) {
        pending.value = profile
        // Clearing the PIN stops digits entered for an earlier profile from carrying over to the
        // newly pending one.
        pin.value = ""
    } else {
        // Profiles without a PIN are selected with an empty PIN.
        select(profile, "")
    }
}
