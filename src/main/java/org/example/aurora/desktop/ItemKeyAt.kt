package org.example.aurora.desktop

/**
 * Maps an index to the key computed from the item at that position.
 */
internal class ItemKeyAt(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : ((Int) -> Any?) {
	override fun invoke(index: Int): Any? = key(items[index])
}
