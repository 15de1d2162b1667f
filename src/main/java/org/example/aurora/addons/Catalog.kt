/*
 * Serializable catalog description that checks whether request arguments satisfy its declared
 * extras.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class Catalog(
    val id: String,
    val type: String,
    val name: String = id,
    val extra: List<Extra> = emptyList(),
) {
    fun accepts(args: Map<String, String>): Boolean {
        val requiredPresent = extra.filter { it.isRequired }.all { args.containsKey(it.name) }
        if (!requiredPresent) return false
        // Rejects any argument whose key names no extra, or whose value lies outside that extra's
        // options.
        return args.all { (k, v) ->
            extra.any { it.name == k && (it.options?.contains(v) ?: true) } // without options, checking the name is enough
        }
    }
}
