/*
 * Function object that accepts a Long, discards it and always returns null.
 */
package org.example.aurora.player

internal object NullLongSink : (Long) -> Nothing? {
    override fun invoke(value: Long): Nothing? = null
}
