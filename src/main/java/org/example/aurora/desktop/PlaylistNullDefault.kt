package org.example.aurora.desktop

/** Default content type for the playlist chips: none. */
internal object PlaylistNullDefault : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
