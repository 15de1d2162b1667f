/*
 * Serializable record of a device id, current and previous addons, managed flag and favorites.
 */
package org.example.aurora.desktop

import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Installation(
    val deviceId: String = UUID.randomUUID().toString(),
    val addons: List<Addon>,
    val previousAddons: List<Addon>? = null,
    val managed: Boolean = false,
    val favorites: Map<String, List<Meta>> = emptyMap(),
)
