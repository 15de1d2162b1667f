/*
 * Passes stage, reason and error unchanged to the member client's diagnostic method.
 */
package org.example.aurora.desktop

suspend fun reportDiagnostic(member: MemberClient, stage: String, reason: String, error: Throwable) {
    member.diagnostic(stage, reason, error)
}
