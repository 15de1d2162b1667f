/*
 * Sends an account-action failure and its error to member diagnostics.
 */
package org.example.aurora.desktop

internal suspend fun reportAccountAction(member: MemberClient, error: Exception) {
    member.diagnostic("account", "account_action_failed", error)
}
