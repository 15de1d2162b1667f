/*
 * Turns a content-type function over items into a lookup by list index.
 */
package org.example.aurora.desktop

private class AdminItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
