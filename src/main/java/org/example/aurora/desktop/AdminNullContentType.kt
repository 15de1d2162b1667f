package org.example.aurora.desktop

/**
 * Content-type function that returns null for every item, so items are not told apart by type.
 */
private val AdminNullContentType = { _: Any? -> null }
