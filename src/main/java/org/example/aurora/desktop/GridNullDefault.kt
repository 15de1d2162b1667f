package org.example.aurora.desktop

/** Default content type for the grid items: none. */
internal object GridNullDefault : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
