/*
 * Startup work that can be prepared or cancelled; other hooks default to no-op or false.
 */
package org.example.aurora.player

interface StartupCandidate {
    suspend fun prepareStartup()
    fun cancel()

    suspend fun timedOut() = Unit

    fun hasPreparedMetadata(): Boolean = false

    fun hasRecentStartupProgress(): Boolean = false

    fun hasReusableSession(): Boolean = false
}
