/*
 * Issues the session's "release" command and suspends until it returns.
 */
package org.example.aurora.desktop

internal suspend fun LocalReferenceSession.releaseCommand() {
    command("release")
}
