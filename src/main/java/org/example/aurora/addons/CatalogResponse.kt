/*
 * Carries one page of catalog metas with optional paging fields.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable

/**
 * A missing nextSkip or hasMore decodes as null.
 */
@Serializable
data class CatalogResponse(val metas: List<Meta>, val nextSkip: Int? = null, val hasMore: Boolean? = null)
