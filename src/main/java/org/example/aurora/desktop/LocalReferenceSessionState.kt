/*
 * Returns whatever stats() reports as the session's state, unchanged.
 */
package org.example.aurora.desktop

internal suspend fun LocalReferenceSession.state() = stats()
