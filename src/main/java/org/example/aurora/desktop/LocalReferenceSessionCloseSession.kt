/*
 * Ends the session by passing the call straight to the session's close.
 */
package org.example.aurora.desktop

internal suspend fun LocalReferenceSession.closeSession() {
    close()
}
