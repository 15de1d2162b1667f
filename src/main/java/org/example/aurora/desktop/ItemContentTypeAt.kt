package org.example.aurora.desktop

/**
 * Adapts a per-item content-type function to the index-based lookup by reading the item at that
 * index.
 */
internal class ItemContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : ((Int) -> Any?) {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
