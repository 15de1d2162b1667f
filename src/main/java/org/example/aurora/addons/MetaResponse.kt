/*
 * Serializable wrapper whose single field carries a decoded Meta.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable data class MetaResponse(val meta: Meta)
