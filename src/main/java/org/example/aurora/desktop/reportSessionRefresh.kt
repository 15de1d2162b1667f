/*
 * Reports a session refresh outcome and its cause as an account diagnostic.
 */
package org.example.aurora.desktop

internal suspend fun reportSessionRefresh(
    client: MemberClient,
    retained: Boolean,
    status: Int?,
    cause: Exception
) {
    // For example, retained=false with a null status yields session_refresh_rejected_transport.
    client.diagnostic(
        "account",
        "session_refresh_${if (retained) "retained" else "rejected"}_${status ?: "transport"}",
        cause
    )
}
