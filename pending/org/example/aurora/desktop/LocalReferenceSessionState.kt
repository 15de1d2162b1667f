package org.example.aurora.desktop

/**
 * Returns exactly what stats() returns, with nothing added.
 */
private suspend fun LocalReferenceSession.state() = stats()
