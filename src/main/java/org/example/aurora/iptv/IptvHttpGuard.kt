package org.example.aurora.iptv

import okhttp3.Interceptor
import okhttp3.Response

// Rejects plain HTTP requests unless the user has consented to HTTP for this provider.
class IptvHttpGuard(private val allowed: Boolean) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Only the scheme is checked: once allowed, HTTP passes to any host, including redirect
        // targets.
        if (!chain.request().url.isHttps && !allowed) throw IptvHttpConsentRequired()
        return chain.proceed(chain.request())
    }
}
