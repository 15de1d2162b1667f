/*
 * Builds IPTV OkHttp clients that reject plain HTTP without consent, and lets callers find that
 * rejection inside wrapped exceptions.
 */
package org.example.aurora.iptv

import java.util.concurrent.TimeUnit

import okhttp3.CookieJar
import okhttp3.OkHttpClient

const val IPTV_HTTP_WARNING =
    "Este fornecedor usa HTTP, uma ligação sem encriptação. Os dados da lista, incluindo utilizador e palavra-passe IPTV, podem ser lidos ou alterados por quem tiver acesso ao tráfego. Ao continuar, permites HTTP nesta lista e nos servidores para onde o fornecedor encaminhar os canais. A tua conta Aurora continua protegida por HTTPS."

/**
 * The network interceptor also sees each redirect hop, so an HTTPS request redirected to HTTP is
 * rejected when allowHttp is false.
 */
fun iptvHttpClient(allowHttp: Boolean, redirects: Boolean = true): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(35, TimeUnit.SECONDS)
    .cookieJar(CookieJar.NO_COOKIES)
    .followRedirects(redirects)
    .followSslRedirects(redirects)
    .addInterceptor(IptvHttpGuard(allowHttp))
    .addNetworkInterceptor(IptvHttpGuard(allowHttp))
    .build()

/**
 * Walks the cause chain, so a consent failure wrapped by other exceptions is still found.
 */
fun Throwable.httpConsentRequired(): Boolean = generateSequence(this) { it.cause }
    .any { it is IptvHttpConsentRequired }
