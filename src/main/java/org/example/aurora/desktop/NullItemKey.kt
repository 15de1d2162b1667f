package org.example.aurora.desktop

/**
 * Key function that ignores its item and always yields null.
 */
internal class NullItemKey : ((Any?) -> Nothing?) {
	override fun invoke(item: Any?): Nothing? = null
}
