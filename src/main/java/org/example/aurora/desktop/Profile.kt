package org.example.aurora.desktop

import kotlinx.serialization.Serializable

/**
 * Input lacking hasPin or avatar decodes with their defaults; id and name are required.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val hasPin: Boolean = false,
    val avatar: String = "",
)
