package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

internal class LocalReferencePauseToggle(
    private val session: LocalReferenceSession,
    private val paused: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Sends pause while paused is true, otherwise resume.
        session.command(if (paused.value) "pause" else "resume")
    }
}
