/*
 * Caches values under string keys until a per-entry deadline of now plus ttlMs and holds at most
 * 32 of them; get removes an entry once its deadline has been reached.
 */
package org.example.aurora.player

import java.util.LinkedHashMap

internal class SourceExpansionCache<T>(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val entries = LinkedHashMap<String, Pair<Long, T>>(32, 0.75f, true)

    @Synchronized
    fun get(key: String): T? {
        val entry = entries[key] ?: return null
        if (entry.first <= now()) {
            entries.remove(key)
            return null
        }
        return entry.second
    }

    @Synchronized
    fun put(
        key: String,
        value: T,
        ttlMs: Long = 5 * 60_000L,
    ) {
        entries[key] = (now() + ttlMs) to value
        // The map keeps access order, so its first key is the least recently used one.
        while (entries.size > 32) entries.remove(entries.keys.first())
    }
}
