package org.example.aurora.desktop

/** Maps an item index to the key of the item at that index. */
internal class GroupItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
