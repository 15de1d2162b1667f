/*
 * Fetches a provider URL as text from suspending code by wrapping an OkHttp asynchronous call in a
 * cancellable coroutine. Cancelling the coroutine cancels the HTTP call. Network failures become
 * either a consent-required exception or a generic IOException. A response must succeed and must
 * not declare a size above IPTV_MAX_BYTES before its body is read as text.
 */
package org.example.aurora.iptv

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class IptvTransport(private val client: OkHttpClient = iptvHttpClient(false)) {
    suspend fun request(url: HttpUrl): String = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(Request.Builder().url(url).build())
        // If the coroutine is cancelled, the in-flight request is cancelled too, so the callback
        // does not keep a connection busy for nobody.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The isActive check skips resuming a continuation that was already cancelled or
                // completed.
                if (continuation.isActive) continuation.resumeWithException(
                    if (e.httpConsentRequired()) IptvHttpConsentRequired()
                    else IOException("Não foi possível contactar o fornecedor. Verifica a ligação e o endereço.")
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // Failed require/error checks become a failure Result, which resumeWith rethrows
                // to the caller; use closes the response on every path.
                val result = runCatching {
                    response.use { completed ->
                        require(completed.isSuccessful) { if (completed.code in listOf(401, 403)) "O fornecedor recusou o acesso. Verifica os dados e a validade da conta." else "O fornecedor não disponibilizou a lista (HTTP ${completed.code})." }
                        val body = completed.body ?: error("O fornecedor devolveu uma resposta vazia.")
                        // An unknown length is reported as -1, so it passes this check.
                        require(body.contentLength() <= IPTV_MAX_BYTES) { "A lista é demasiado grande (máximo 12 MB)." }
                        body.byteStream().use { it.readIptvText() }
                    }
                }
                if (continuation.isActive) continuation.resumeWith(result)
            }
        })
    }
}
