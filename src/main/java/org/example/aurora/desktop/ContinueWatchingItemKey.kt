/*
 * Turns a per-item key function into a lookup by list index.
 */
package org.example.aurora.desktop

private class ContinueWatchingItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw from the list access.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
