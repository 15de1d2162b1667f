/*
 * Sends "pause" to the session when paused is true, otherwise "resume".
 */
package org.example.aurora.desktop

internal class LocalReferencePauseToggle(
    private val session: LocalReferenceSession,
    private val paused: Boolean,
) {
    suspend operator fun invoke() {
        session.command(if (paused) "pause" else "resume")
    }
}
