package org.example.aurora.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.net.URI

// The Profiles composable lays out the profile picker, the admin and remove buttons,
// and the pending-profile dialog.
// Members used here and declared elsewhere in this file:
//   private fun pendingProfile(pending: MutableState<Profile?>): Profile?
//   private fun setPendingProfile(pending: MutableState<Profile?>, profile: Profile?)
//   private fun selectProfileClick(p: Profile, select: (Profile, String) -> Unit, pending: MutableState<Profile?>, pin: MutableState<String>)
//   @Composable private fun profileCardContent(p: Profile)
//   @Composable private fun confirmButtonContent(busy: Boolean, select: (Profile, String) -> Unit, p: Profile, pin: MutableState<String>, pending: MutableState<Profile?>)
//   @Composable private fun dismissButtonContent(pending: MutableState<Profile?>)
//   @Composable private fun dialogTitle(p: Profile)
//   @Composable private fun dialogText(pin: MutableState<String>)
private val panel = Color(0xFF152033)

private val muted = Color(0xFFACB9CD)

@Composable
private fun Profiles(
    session: Session,
    busy: Boolean,
    select: (Profile, String) -> Unit,
    remove: (() -> Unit)?,
) {
    // Holds the profile waiting for PIN entry. The dialog below shows only while this is non-null,
    // and remember keeps it across recompositions.
    val pending = remember { mutableStateOf<Profile?>(null) }
    // Typed PIN, kept across recompositions and handed to the confirm button along with the
    // pending profile.
    val pin = remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Quem vai ver?", fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // One card per profile in list order; an empty list leaves the row empty while the
                // rest of the screen still renders.
                session.profiles.forEach { p ->
                    Surface(
                        modifier = Modifier.focusRing().width(150.dp).clickable(enabled = !busy) {
                            // Cards ignore clicks while busy, so a new selection cannot start
                            // during one in progress.
                            selectProfileClick(p, select, pending, pin)
                        },
                        shape = RoundedCornerShape(20.dp),
                        color = panel
                    ) {
                        profileCardContent(p)
                    }
                }
            }
            Text(
                "Até ${session.member.maxDevices} dispositivo(s) · ${session.member.maxProfiles} perfil(is)",
                color = muted
            )
            // Exact, case-sensitive match on the role string; any other value hides the admin
            // button.
            if (session.member.role == "admin")
                TextButton(
                    { Desktop.getDesktop().browse(URI("https://portal.example/admin/")) },
                    Modifier.focusRing(),
                    content = {
                        Text("Revenda / Admin — em breve")
                    }
                )
            // The remove button exists only when a callback is supplied, and is disabled while
            // busy.
            remove?.let {
                TextButton(
                    onClick = it,
                    modifier = Modifier.focusRing(),
                    enabled = !busy,
                    content = {
                        Text("Remover este dispositivo")
                    }
                )
            }
        }
    }
    // Drawn after the Box so it is independent of the layout; dismissing clears pending, which
    // hides it.
    pendingProfile(pending)?.let { p ->
        AlertDialog(
            { setPendingProfile(pending, null) },
            { confirmButtonContent(busy, select, p, pin, pending) },
            { dismissButtonContent(pending) },
            { dialogTitle(p) },
            { dialogText(pin) },
        )
    }
}
