package org.example.aurora.desktop

private suspend fun LocalReferenceSession.releaseCommand() {
    // Sends only the literal "release" command and changes no state itself.
    command("release")
}
