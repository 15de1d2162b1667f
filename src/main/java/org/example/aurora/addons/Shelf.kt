/*
 * Holds one catalog row's items and paging state, keyed by addon URL, catalog type and catalog id.
 */
package org.example.aurora.addons

data class Shelf(
    val addon: Addon, val catalog: Catalog, val items: List<CatalogItem>,
    val failed: Boolean = false, val skip: Int = 0, val exhausted: Boolean = false,
) { val key get() = "${addon.url}|${catalog.type}|${catalog.id}" }
