/*
 * Pairs an addon with meta under a composite string key.
 */
package org.example.aurora.addons

data class CatalogItem(
    val addon: Addon,
    val meta: Meta,
) {
    val key: String get() = "${addon.url}|${meta.type}|${meta.id}"
}
