/*
 * Reports whether the engine says the whole download is present.
 */
package org.example.aurora.player

internal fun isEngineComplete(engine: TorrentEngine): Boolean = engine.isFullyDownloaded()
