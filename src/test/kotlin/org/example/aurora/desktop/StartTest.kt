package org.example.aurora.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import com.sun.jna.platform.win32.Crypt32Util
import kotlinx.serialization.encodeToString
import org.example.aurora.addons.Meta
import org.example.aurora.addons.protocolJson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** DesktopApp with the window's locals, as applicationContent gives them. */
@Composable
private fun App(store: DesktopStore, vault: WindowsVault) = MaterialTheme {
    // Remembered so the same host survives recomposition; OverlayLayer is drawn after DesktopApp
    // so overlays sit above the app.
    val overlays = remember { OverlayHost() }
    CompositionLocalProvider(LocalOverlayHost provides overlays) {
        DesktopApp(store, vault)
        OverlayLayer(overlays)
    }
}

/**
 * The token the stub returns on a good login and requires as bearer on every other route.
 */
private const val STORED = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789_-abcde"

/**
 * The member service at its fixed https host, reached on 127.0.0.1:443 through the tests' hosts
 * file (surefire's jdk.net.hosts.file) and a trust store made here.
 */
class StartTest {
    @TempDir lateinit var dir: Path
    private lateinit var server: HttpsServer
    /**
     * Volatile because the test thread writes it while the server's handler threads read it.
     */
    @Volatile private var status = 200

    @BeforeEach
    fun serve() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("members.example").build()
        // load(null, null) initialises an empty keystore so the certificate entry can be added.
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("members", certificate.certificate) }
        val store = dir.resolve("trust.p12")
        FileOutputStream(store.toFile()).use { trust.store(it, "aurora".toCharArray()) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        server.createContext("/aurora/service/v1/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/aurora/service/")
            val authorized = exchange.requestHeaders.getFirst("Authorization") == "Bearer $STORED"
            val request = exchange.requestBody.readBytes().decodeToString()
            // Order matters: a non-200 status overrides everything, login is answered before the
            // token check so it works without one, and any other route without the token gets 401.
            val (code, body) = when {
                status != 200 -> status to """{"error":"Indisponível"}"""
                path == "v1/login" && "\"password\":\"segredo\"" in request ->
                    200 to """{"token":"$STORED","user":{"id":"m1","username":"ana","role":"user","active":true}}"""
                path == "v1/login" -> 401 to """{"error":"Credenciais inválidas."}"""
                !authorized -> 401 to """{"error":"Sessão expirada."}"""
                path == "v1/session" -> 200 to """{"user":{"id":"m1","username":"ana","role":"user","active":true}}"""
                path == "v1/profiles" -> 200 to """{"profiles":[{"id":"p1","name":"Ana"}]}"""
                // Empty sync and notification replies are enough for the workspace to open.
                path == "v1/profiles/p1/library/sync" -> 200 to """{"cursor":0}"""
                path == "v1/problem-notifications" -> 200 to """{"notifications":[]}"""
                else -> 200 to "{}"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Trusted only once the server is up, so a failed start leaves the other tests as they were.
        System.setProperty("javax.net.ssl.trustStore", store.toString())
        System.setProperty("javax.net.ssl.trustStorePassword", "aurora")
    }

    @AfterEach
    fun stop() {
        // Cleared so later tests do not use a trust store that vanishes with the temporary
        // directory.
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        // serve may throw before server is assigned, so stop only if it was.
        if (::server.isInitialized) server.stop(0)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun storedSessionOpensTheWorkspaceAndTheRecheckKeepsThenDropsIt() = runComposeUiTest {
        val store = DesktopStore(dir.resolve("data"), serviceEdition = true)
        // A token is written before the app starts, so the app opens from a stored session instead
        // of the sign-in page.
        val vault = WindowsVault(store.directory.resolve("session.dpapi")).apply { write(STORED) }
        setContent { App(store, vault) }
        // The profile picker appears once the stored token has been accepted.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Quem vai ver?")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Ana").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Encontra a tua próxima história")).fetchSemanticsNodes().isNotEmpty() }

        // A transient failure within two minutes of the last check keeps the session.
        status = 503
        // 61 s on the test clock is enough for a recheck to run; with 503 the retry banner shows
        // and the workspace text stays.
        mainClock.advanceTimeBy(61_000)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Ligação temporariamente indisponível. A tentar novamente.")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Encontra a tua próxima história").assertExists()
        // A refusal drops it: sign-in again.
        status = 401
        // With 401 the session is dropped: the re-validation message shows and the sign-in page
        // returns.
        mainClock.advanceTimeBy(61_000)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("É necessário voltar a validar a sessão.")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Bem-vindo à Aurora").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun signInKeepsTheTokenOnlyForRightCredentials() = runComposeUiTest {
        val store = DesktopStore(dir.resolve("data"), serviceEdition = true)
        val vault = WindowsVault(store.directory.resolve("session.dpapi"))
        setContent { App(store, vault) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Bem-vindo à Aurora")).fetchSemanticsNodes().isNotEmpty() }
        // Fields are found by their set-text action and label text.
        onNode(hasSetTextAction() and hasText("Utilizador")).performTextInput("ana")
        onNode(hasSetTextAction() and hasText("Senha")).performTextInput("errada")
        onNodeWithText("Entrar").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Credenciais inválidas.")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction() and hasText("Senha")).performTextInput("segredo")
        onNodeWithText("Entrar").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Quem vai ver?")).fetchSemanticsNodes().isNotEmpty() }
        // The vault holds the token only after the right password was accepted.
        assertEquals(STORED, vault.read())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun offlinePinOpensOnlyTheOwnersDownloads() = runComposeUiTest {
        // The service answers 503 from the start, so the app offers offline access.
        status = 503
        val store = DesktopStore(dir.resolve("data"), serviceEdition = true)
        val vault = WindowsVault(store.directory.resolve("session.dpapi"))
        // A grant for m1/p1 with PIN 123456, made before the app starts.
        OfflineDownloads(store.directory.resolve("offline.dpapi"))
            .remember(Session(Member("m1", "ana", "user", true), emptyList()), Profile("p1", "Ana"), "123456")
        val rows = listOf(
            SavedVideo(owner = "m1/p1", meta = Meta("tt1", "movie", "Filme da Ana"), video = null, status = "complete"),
            SavedVideo(owner = "m2/p9", meta = Meta("tt2", "movie", "Filme de outro"), video = null, status = "complete"),
        )
        // Sealed with DPAPI as the downloads index that the app reads, holding one row per owner.
        atomicWrite(store.directory.resolve("downloads/index.dpapi"), Crypt32Util.cryptProtectData(protocolJson.encodeToString(rows).toByteArray()))
        setContent { App(store, vault) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Continuar offline com uma janela única")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Continuar offline com uma janela única").performClick()
        onNode(hasSetTextAction() and hasText("Offline PIN")).performTextInput("000000")
        onNodeWithText("Confirmar").performClick()
        // A wrong PIN shows the error and keeps the dialog open for another try.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("PIN incorreto ou temporariamente bloqueado.")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction() and hasText("Offline PIN")).performTextInput("123456")
        onNodeWithText("Confirmar").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTextExactly("Filme da Ana")).fetchSemanticsNodes().isNotEmpty() }
        // Only rows owned by m1/p1 are listed; the m2/p9 title must not appear.
        assertTrue(onAllNodes(hasTextExactly("Filme de outro")).fetchSemanticsNodes().isEmpty())
    }
}
