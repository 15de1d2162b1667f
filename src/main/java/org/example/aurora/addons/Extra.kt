/*
 * Serializable named extra, not required by default, with optional allowed values.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class Extra(
    val name: String,
    val isRequired: Boolean = false,
    val options: List<String>? = null,
)
