/*
 * Forwards an exception to member.diagnostic, tagged "sources" and "source_query_failed".
 */
package org.example.aurora.desktop

suspend fun reportQueryFailure(member: MemberClient, e: Exception) {
    member.diagnostic("sources", "source_query_failed", e)
}
