/*
 * Returns the engine's cancel method as a bound no-argument callback.
 */
package org.example.aurora.player

internal fun engineCancel(engine: TorrentEngine): () -> Unit = engine::cancel
