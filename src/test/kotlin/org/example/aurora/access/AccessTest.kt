/*
 * Checks two access rules. `SessionRecovery.canRetain` keeps a verified session through transient
 * failures for a bounded time after verification. `serviceCredentialAllowed` attaches credentials
 * only to HTTPS URLs on the manifest's exact origin, under its directory.
 */
package org.example.aurora.access

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.example.aurora.diagnostics.HttpFailure
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException

class SessionRecoveryTest {
    @Test
    fun transientFailuresKeepSessionOnlyWithinGraceWindow() {
        val verified = 1_000_000L
        assertTrue(SessionRecovery.canRetain(IOException("reset"), verified, verified + 119_999))
        assertTrue(SessionRecovery.canRetain(HttpFailure(503), verified, verified + 1))
        assertTrue(SessionRecovery.canRetain(HttpFailure(429), verified, verified))
        assertFalse(SessionRecovery.canRetain(IOException("reset"), verified, verified + 120_000))
        // A clock reading earlier than the verification time drops the session, as does a session
        // that was never verified.
        assertFalse(SessionRecovery.canRetain(IOException("reset"), verified, verified - 1))
        assertFalse(SessionRecovery.canRetain(IOException("reset"), null, verified))
    }

    @Test
    fun definitiveFailuresDropSession() {
        val verified = 1_000_000L
        // A 401 or a non-I/O exception drops the session even 10 ms after verification.
        assertFalse(SessionRecovery.canRetain(HttpFailure(401), verified, verified + 10))
        assertFalse(SessionRecovery.canRetain(IllegalStateException(), verified, verified + 10))
    }
}

class ServiceCredentialTest {
    private val manifest = "https://hub.example/aurora/service/manifest.json".toHttpUrl()

    @Test
    fun credentialsGoOnlyUnderManifestDirectoryOfSameOrigin() {
        assertTrue(serviceCredentialAllowed("https://hub.example/aurora/service/stream/x.json".toHttpUrl(), manifest))
        // Each refusal changes one part: the path leaves /aurora/service/, then the host, then the
        // port, then the scheme.
        assertFalse(serviceCredentialAllowed("https://hub.example/other/stream/x.json".toHttpUrl(), manifest))
        assertFalse(serviceCredentialAllowed("https://evil.example/aurora/service/x.json".toHttpUrl(), manifest))
        assertFalse(serviceCredentialAllowed("https://hub.example:8443/aurora/service/x.json".toHttpUrl(), manifest))
        assertFalse(serviceCredentialAllowed("http://hub.example/aurora/service/x.json".toHttpUrl(), manifest))
    }

    @Test
    fun plainHttpManifestNeverReceivesCredentials() {
        val plain = "http://hub.example/aurora/service/manifest.json".toHttpUrl()
        // Even with matching origin and directory, a plain-HTTP manifest gets no credentials.
        assertFalse(serviceCredentialAllowed("http://hub.example/aurora/service/x.json".toHttpUrl(), plain))
    }
}
