/*
 * Returns the engine's received-byte count as a Long.
 */
package org.example.aurora.player

internal fun receivedBytes(engine: TorrentEngine): Long = engine.received()
