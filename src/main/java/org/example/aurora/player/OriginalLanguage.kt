/*
 * Trims and lowercases a language tag, returning it only when it is a well-formed specific code
 * and otherwise null.
 */
package org.example.aurora.player

import java.util.Locale

fun originalAudioLanguage(value: String?): String? {
    val language = value?.trim()?.lowercase(Locale.ROOT)
    return language?.takeIf {
        // For example, " En-US " yields "en-us", while "mul", "x" or "en_US" yields null.
        it.length <= 35 && it.matches(Regex("[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) &&
            it.substringBefore('-') !in setOf("und", "mul", "zxx")
    }
}
