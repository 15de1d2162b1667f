/*
 * Serializable record of an addon's URL, manifest and enabled/installed flags.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class Addon(val url: String, val manifest: Manifest, val enabled: Boolean = true, val installed: Boolean = false)
