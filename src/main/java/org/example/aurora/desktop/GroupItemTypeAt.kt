package org.example.aurora.desktop

/** Maps an item index to the content type of the item at that index. */
internal class GroupItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
