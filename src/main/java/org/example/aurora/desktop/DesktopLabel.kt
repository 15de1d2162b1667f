package org.example.aurora.desktop

/**
 * The label for [key]. No label table ships with the program, so the key itself stands as its
 * placeholder.
 */
internal fun desktopLabel(key: String): String = key
