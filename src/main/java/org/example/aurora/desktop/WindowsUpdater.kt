/*
 * Checks for, downloads and launches Windows updates for the desktop app. check fetches
 * latest.json from the channel's update base and hands a size-capped body, an Ed25519 public key
 * read from resources and the running version to parseWindowsRelease. download streams the
 * release's installer into a temporary file, counting and hashing bytes, and moves it to its final
 * name only if size and SHA-256 match the release. install accepts only that final path and hands
 * off to a hidden PowerShell script that waits for this process to exit, rechecks the hash, runs
 * the installer and restarts the app.
 */
package org.example.aurora.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class WindowsUpdater(
    private val service: Boolean = DesktopConfig.service,
) {
    /**
     * Requests are built by plain string concatenation onto this value, so it has to end with a
     * path separator for latest.json and installer names to land under it.
     */
    private val base = windowsUpdateBase(service)
    /**
     * With redirects off, a 3xx reply is not successful and fails the isSuccessful checks, so only
     * URLs under base are ever fetched. The ten-minute call timeout bounds a whole installer
     * download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .build()
    /**
     * Each channel gets its own folder, so service and base downloads never overwrite each other.
     */
    private val directory = Path.of(
        System.getenv("LOCALAPPDATA"),
        "Aurora",
        "Updates",
        if (service) "service" else "base",
    )

    suspend fun check(): WindowsRelease? = withContext(Dispatchers.IO) {
        val encoded = javaClass.getResourceAsStream("/windows-update-key.txt")!!
            .use { it.readBytes().toString(Charsets.UTF_8).trim() }
        val key = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))
        val request = Request.Builder()
            .url("${base}latest.json")
            .header("Cache-Control", "no-cache")
            .build()
        val call = http.newCall(request)
        // Overrides the client's ten-minute call limit for this small metadata request only.
        call.timeout().timeout(12, TimeUnit.SECONDS)
        call.execute().use { response ->
            check(response.isSuccessful) { "Não foi possível verificar as atualizações." }
            // Reads at most 32769 bytes, one past 32 KiB, so an oversized manifest arrives one
            // byte over the limit instead of being cut off at exactly 32 KiB.
            val bytes = response.body!!.byteStream().readNBytes(32 * 1024 + 1)
            parseWindowsRelease(bytes, key, service, DesktopConfig.version)
        }
    }

    suspend fun download(release: WindowsRelease, progress: (Float) -> Unit): Path {
        Files.createDirectories(directory)
        val target = directory.resolve(release.installer)
        // The temporary file sits in the same directory as the target, so the final move stays on
        // one file system.
        val part = Files.createTempFile(directory, "transfer-", ".part")
        try {
            suspendCancellableCoroutine<Unit> { continuation ->
                val request = Request.Builder().url(base + release.installer).build()
                val call = http.newCall(request)
                // Cancelling the coroutine aborts the HTTP call, which makes a blocked read fail
                // and ends the callback.
                continuation.invokeOnCancellation {
                    call.cancel()
                }
                call.enqueue(object : Callback {
                    // OkHttp runs these callbacks on its own threads. The isActive guard avoids
                    // resuming a continuation that was already cancelled.
                    override fun onFailure(call: Call, e: IOException) {
                        runCatching { Files.deleteIfExists(part) }
                        if (continuation.isActive) {
                            continuation.resumeWithException(e)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use { value ->
                                check(value.isSuccessful) { "Check failed." }
                                val body = checkNotNull(value.body) { "Download vazio." }
                                // A length of -1 means the server sent none. Any declared length
                                // must equal the release size before any bytes are written.
                                require(
                                    body.contentLength() == -1L || body.contentLength() == release.bytes
                                )
                                val digest = MessageDigest.getInstance("SHA-256")
                                var total = 0L
                                var lastPercent = -1
                                body.byteStream().use { input ->
                                    Files.newOutputStream(part).use { output ->
                                        val buffer = ByteArray(64 * 1024)
                                        while (true) {
                                            // Checked before each read so cancellation stops the
                                            // copy within one 64 KiB buffer.
                                            if (!continuation.isActive) throw CancellationException()
                                            val read = input.read(buffer)
                                            if (read < 0) break
                                            total += read
                                            // Stops at the first byte beyond the expected size
                                            // rather than downloading an oversized file.
                                            require(total <= release.bytes)
                                            digest.update(buffer, 0, read)
                                            output.write(buffer, 0, read)
                                            // Progress fires only when the whole percent changes.
                                            // For example, with 200 bytes expected, reads of 50
                                            // report 0.25, 0.5, 0.75 and 1.0, so there are at most
                                            // 101 calls.
                                            val percent = (total * 100 / release.bytes).toInt()
                                            if (percent != lastPercent) {
                                                lastPercent = percent
                                                progress(total.toFloat() / release.bytes)
                                            }
                                        }
                                    }
                                }
                                // Produces lowercase hex, so release.sha256 must be lowercase to
                                // match.
                                val actualHash = digest.digest()
                                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
                                check(total == release.bytes && actualHash == release.sha256) {
                                    "A atualização não passou na verificação de integridade."
                                }
                            }
                            if (continuation.isActive) {
                                continuation.resume(Unit)
                            }
                        } catch (failure: Exception) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(failure)
                            }
                        } finally {
                            // A cancelled continuation never resumes the suspended code, so the
                            // partial file is removed here.
                            if (continuation.isCancelled) {
                                runCatching { Files.deleteIfExists(part) }
                            }
                        }
                    }
                })
            }
            // Cancellation that arrives after the callback resumed still prevents the move.
            currentCoroutineContext().ensureActive()
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (failure: Throwable) {
            // NonCancellable lets the cleanup run even though the coroutine is being cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching { Files.deleteIfExists(part) }
            }
            throw failure
        }
        // After a successful move the part file no longer exists, so this is normally a no-op.
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching { Files.deleteIfExists(part) }
        }
        return target
    }

    fun install(file: Path, release: WindowsRelease) {
        // Only the file that download placed for this release is accepted, compared after
        // normalising both paths.
        require(file.toAbsolutePath().normalize() == directory.resolve(release.installer).toAbsolutePath().normalize())
        val executable = ProcessHandle.current().info().command().orElseThrow()
        // Runs only from the installed executable, whose file name starts with "Aurora " and ends
        // in .exe.
        check(
            Path.of(executable).fileName.toString().startsWith("Aurora ") &&
                executable.endsWith(".exe", ignoreCase = true)
        ) { "Instala a Aurora pelo instalador para usar a atualização interna." }
        val config = buildJsonObject {
            put("pid", ProcessHandle.current().pid())
            put("installer", file.toAbsolutePath().toString())
            put("sha256", release.sha256)
            put("app", executable)
        }.toString()
        // Passing values as Base64 JSON keeps quotes in paths from breaking the script's
        // single-quoted literal.
        val encoded = Base64.getEncoder().encodeToString(config.toByteArray(Charsets.UTF_8))
        // Waits for this process to exit, verifies the installer hash, runs it and restarts the app.
        val script =
            """
            ${'$'}ErrorActionPreference='Stop'
            ${'$'}c=([Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('$encoded'))|ConvertFrom-Json)
            Wait-Process -Id ${'$'}c.pid -Timeout 90 -ErrorAction SilentlyContinue
            if(Get-Process -Id ${'$'}c.pid -ErrorAction SilentlyContinue){exit 1}
            if((Get-FileHash -LiteralPath ${'$'}c.installer -Algorithm SHA256).Hash.ToLowerInvariant() -ne ${'$'}c.sha256){exit 2}
            ${'$'}installerProcess=Start-Process -FilePath ${'$'}c.installer -PassThru -Wait
            if(${'$'}installerProcess.ExitCode -eq 0 -and (Test-Path -LiteralPath ${'$'}c.app)){Start-Process -FilePath ${'$'}c.app}
            """.trimIndent()
        // -EncodedCommand requires Base64 of UTF-16LE text. The process is started and not waited
        // on, so this process must exit within the script's 90-second wait, or the script exits
        // with code 1 without installing.
        ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-WindowStyle",
            "Hidden",
            "-EncodedCommand",
            Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE)),
        ).start()
    }
}
