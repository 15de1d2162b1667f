/*
 * Talks to a JSON member service over HTTP, with every call going through request. request builds
 * the URL from the manifest's directory, enforces path, query and host limits, attaches a bearer
 * credential and parses a size- and depth-checked JSON object reply. authenticate, restore and
 * logout set and clear the shared token, while sessionFrom records userId and role, which the
 * report path reads. Diagnostics built by diagnostic go to deliverReport, which either stores them
 * in a DesktopReportQueue and drains up to five through flushReports, or posts them directly.
 */
package org.example.aurora.desktop

import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.example.aurora.access.serviceCredentialAllowed
import org.example.aurora.addons.protocolJson
import org.example.aurora.addons.validateJsonDepth
import org.example.aurora.diagnostics.HttpFailure

/**
 * Redirects and cookies are disabled so replies come only from the URL that request checked, and
 * the 12-second call timeout bounds each whole call.
 */
class MemberClient(
    private val manifest: HttpUrl = "https://members.example/aurora/service/manifest.json".toHttpUrl(),
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .build(),
    private val testLoopback: Boolean = false,
) {
    /**
     * Only taken through tryLock in flushReports, so a second concurrent flush returns at once
     * instead of waiting.
     */
    private val reportLock: Mutex = Mutex()
    /**
     * Set by restore, also through authenticate, and cleared by logout; deliverReport and
     * flushReports compare against it to drop work captured under an earlier session.
     */
    var token: String? = null
        private set
    var profileId: String? = null
        private set
    /**
     * Set by sessionFrom and used as the key for queued reports.
     */
    var userId: String? = null
        private set
    var role: String? = null
        private set
    /**
     * Null in loopback test mode, so reports are posted directly; otherwise the folder sits under
     * LOCALAPPDATA, or the home directory when that variable is unset, split by service or base
     * preview.
     */
    private val reportQueue: DesktopReportQueue? by lazy {
        if (testLoopback) null
        else DesktopReportQueue(
            Path.of(
                System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
                "Aurora",
                if (DesktopConfig.service) "ServicePreview" else "BasePreview",
                "reports",
            ),
        )
    }

    internal suspend fun diagnostic(stage: String, reason: String, error: Throwable) {
        // Without a token nothing can be sent, so the report is skipped.
        val authenticated = token ?: return
        try {
            deliverReport(
                buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("occurredAt", System.currentTimeMillis())
                    put("stage", stage)
                    put("reason", reason)
                    put(
                        "context",
                        buildJsonObject {
                            put("version", DesktopConfig.version)
                            put("model", "Windows")
                            put("edition", "windows")
                            // Only the exception's class name is sent, capped at 120 characters,
                            // not its message.
                            put("exception", error::class.java.name.take(120))
                        },
                    )
                    put("metrics", buildJsonObject {})
                    put(
                        "frames",
                        JsonArray(
                            error.stackTrace
                                .filter { it.className.startsWith("org.example.aurora") }
                                .take(12)
                                .map { JsonPrimitive("${it.className}.${it.methodName}:${it.lineNumber}".take(200)) },
                        ),
                    )
                },
                authenticated,
            )
        } catch (cancelled: CancellationException) {
            // Timeouts from the 3-second send in flushReports are swallowed like other send
            // errors, but a real cancellation of the caller is rethrown so cancellation still
            // propagates.
            if (cancelled !is TimeoutCancellationException) throw cancelled
        } catch (_: Exception) {
            // Falhas no envio do diagnóstico são ignoradas.
        }
    }

    internal suspend fun deliverReport(payload: JsonObject, authenticated: String?) {
        // Drops the report if the token changed since it was captured, for example after logout or
        // another login, so it is never sent under a different credential.
        if (authenticated == null || authenticated != token) return
        val user = userId
        val queue = reportQueue
        // With a known user and a queue, the report is stored first and a flush then tries to send
        // it; otherwise it is posted once with no retry.
        if (user != null && queue != null) {
            withContext(Dispatchers.IO) { queue.put(user, payload) }
            flushReports()
        } else {
            request("v1/reports", payload, authenticated)
        }
    }

    internal suspend fun flushReports() {
        val user = userId ?: return
        val authenticated = token ?: return
        val queue = reportQueue ?: return
        // If another flush holds the lock, this call returns and leaves its reports queued for
        // that flush or a later one.
        if (!reportLock.tryLock()) return
        try {
            // Sends at most five reports per call and stops early when the queue has nothing more
            // for this user.
            repeat(5) {
                // Re-checked every round because each request suspends, and logout or another
                // login can change token or userId meanwhile.
                if (token != authenticated || userId != user) return
                val report = withContext(Dispatchers.IO) { queue.next(user) } ?: return
                try {
                    // On any failure, including the timeout, the report is deferred under
                    // NonCancellable so the queue update still runs during cancellation, and the
                    // error is rethrown to end this flush.
                    withTimeout(3_000) { request("v1/reports", report.payload, authenticated) }
                } catch (error: Exception) {
                    withContext(NonCancellable + Dispatchers.IO) { queue.defer(report) }
                    throw error
                }
                // Acknowledged only after request returned normally.
                withContext(Dispatchers.IO) { queue.acknowledge(report) }
            }
        } finally {
            reportLock.unlock()
        }
    }

    fun restore(token: String?) {
        // Accepts null to clear, or exactly 43 letters, digits, '_' or '-'; anything else throws
        // IllegalArgumentException before token changes.
        require(token == null || token.matches(Regex("[A-Za-z0-9_-]{43}")))
        this.token = token
    }

    suspend fun authenticate(username: String, password: String, deviceId: String, register: Boolean): Session {
        // The unlocked profile is cleared first; credential = null keeps any current token off the
        // login or register call.
        profileId = null
        val response = request(if (register) "v1/register" else "v1/login", buildJsonObject {
            put("username", username.trim())
            put("password", password)
            put("deviceId", deviceId)
            put("deviceName", "Aurora Windows")
        }, credential = null)
        // A missing token key throws NoSuchElementException and a badly formed one fails restore's
        // check, both leaving the previous token in place.
        restore(response.getValue("token").jsonPrimitive.content)
        return sessionFrom(response)
    }

    suspend fun session(): Session = sessionFrom(request("v1/session"))

    private suspend fun sessionFrom(response: JsonObject): Session {
        // userId and role are stored before profiles are fetched, so they stay set even if that
        // second request fails.
        val member = protocolJson.decodeFromJsonElement<Member>(response.getValue("user"))
        userId = member.id
        role = member.role
        // Inactive members get an empty profile list without a second request.
        val profiles = if (member.active) {
            val profileResponse = request("v1/profiles")
            protocolJson.decodeFromJsonElement<List<Profile>>(profileResponse.getValue("profiles"))
        } else emptyList()
        return Session(member, profiles)
    }

    suspend fun unlock(id: String, pin: String) {
        // Limiting id to 1–100 letters, digits, '_' or '-' keeps it a single path segment.
        require(id.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        request("v1/profiles/$id/unlock", buildJsonObject { put("pin", pin) })
        // Set only after the server accepted the pin.
        profileId = id
    }

    suspend fun logout() {
        // The finally block clears local session state even when the server call fails or is
        // cancelled; the call is skipped when no token is held.
        try {
            if (token != null) request("v1/logout", buildJsonObject {})
        } finally {
            token = null
            profileId = null
            userId = null
            role = null
        }
    }

    suspend fun renameProfile(id: String, name: String) {
        // Sends the name exactly as given, with no trimming or empty check here.
        request("v1/profiles/$id", buildJsonObject { put("name", name) })
    }

    suspend fun updateProfileAvatar(id: String, avatar: String?, pin: String?) {
        request(
            "v1/profiles/$id/avatar",
            buildJsonObject {
                // A null avatar or pin is written as JSON null rather than left out.
                put("avatar", avatar)
                put("pin", pin)
            },
        )
    }

    suspend fun setProfilePin(id: String, oldPin: String?, pin: String) {
        request(
            "v1/profiles/$id/pin",
            buildJsonObject {
                // A null oldPin is written as JSON null.
                put("oldPin", oldPin)
                put("pin", pin)
            },
        )
    }

    suspend fun changeCredentials(current: String, next: String) {
        request(
            "v1/account/password",
            buildJsonObject {
                put("currentPassword", current)
                put("newPassword", next)
            },
        )
    }

    suspend fun markProblemNotificationRead(notification: JsonObject) {
        // The notification's id becomes a path segment and its revision is echoed back as whatever
        // JSON element it holds; a missing key throws NoSuchElementException.
        request(
            "v1/problems/${notification.getValue("id").jsonPrimitive.content}/read",
            buildJsonObject { put("revision", notification.getValue("revision")) },
        )
    }

    /**
     * Passes e to diagnostic, tagged "library" and "sync_failed".
     */
    internal suspend fun reportError(e: Throwable) {
        diagnostic("library", "sync_failed", e)
    }

    suspend fun request(
        path: String,
        data: JsonObject? = null,
        credential: String? = token,
        query: Map<String, String> = emptyMap(),
    ): JsonObject {
        // Paths must start with v1/ and contain no '.' or '..' segment, '?' or '#', so they stay
        // inside the service directory and cannot carry a query; violations throw
        // IllegalArgumentException.
        require(
            path.startsWith("v1/") &&
                path.split('/').none { it == ".." || it == "." } &&
                '?' !in path &&
                '#' !in path,
        )
        // Replaces the manifest's last segment with path: for .../aurora/service/manifest.json and
        // v1/session the URL becomes .../aurora/service/v1/session.
        val url = manifest.newBuilder().removePathSegment(manifest.pathSize - 1).addPathSegments(path)
            .also {
                // At most 10 query parameters, names up to 40 and values up to 1,000 characters;
                // addQueryParameter encodes them.
                require(query.size <= 10)
                query.forEach { (name, value) ->
                    require(name.length <= 40 && value.length <= 1_000)
                    it.addQueryParameter(name, value)
                }
            }
            .build()
        require(
            serviceCredentialAllowed(url, manifest) ||
                (
                    testLoopback &&
                        url.host in setOf("localhost", "127.0.0.1") &&
                        manifest.host == url.host &&
                        url.port == manifest.port
                    ),
        )

        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply { credential?.let { header("Authorization", "Bearer $it") } }
            .apply { data?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }
            .build()

        return suspendCancellableCoroutine { continuation ->
            val call = http.newCall(request)
            // Cancelling the coroutine cancels the call; the isActive checks below prevent
            // resuming a continuation that has already finished.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) {
                        // The underlying IOException is replaced by a fixed message without its
                        // cause.
                        continuation.resumeWithException(IOException("Não foi possível contactar o serviço."))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = response.use {
                            val body = requireNotNull(it.body)
                            // A declared length over 512 KiB is rejected early; an unknown length
                            // is -1 and passes, so the read takes at most 512 KiB + 1 bytes and
                            // fails if that extra byte arrived.
                            require(body.contentLength() <= 512L * 1024L)
                            val bytes = body.byteStream().readNBytes((512 * 1024) + 1)
                            require(bytes.size <= 512 * 1024)
                            val text = bytes.toString(Charsets.UTF_8)
                            // Nesting depth is checked before the text is parsed.
                            validateJsonDepth(text)
                            // Parse errors are held rather than thrown, so an error status still
                            // reports the server's error field, cut to 240 characters, or a
                            // default message.
                            val json = runCatching { protocolJson.parseToJsonElement(text).jsonObject }
                            if (!it.isSuccessful) {
                                throw HttpFailure(
                                    it.code,
                                    json.getOrNull()?.get("error")?.jsonPrimitive?.content?.take(240) ?: "Pedido recusado.",
                                )
                            }
                            // A successful reply that is not a JSON object throws its parse error
                            // here.
                            json.getOrThrow()
                        }
                        // response.use has already closed the body whether the result was built or
                        // an exception was thrown.
                        if (continuation.isActive) continuation.resume(result)
                    } catch (error: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }
            })
        }
    }
}
