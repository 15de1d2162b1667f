/*
 * Holds a list of Stream entries as a kotlinx.serialization serializable wrapper.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

@Serializable
data class StreamResponse(val streams: List<Stream>)
