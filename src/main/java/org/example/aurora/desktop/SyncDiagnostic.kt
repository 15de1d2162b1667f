/*
 * Forwards one caught Throwable to the member client's error report.
 */
package org.example.aurora.desktop

private class SyncDiagnostic(
    private val member: MemberClient,
    private val e: Throwable,
) {
    suspend fun report() {
        member.reportError(e)
    }
}
