package org.example.aurora.desktop

/** Default content type for the group chips: none. */
internal object GroupNullDefault : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
