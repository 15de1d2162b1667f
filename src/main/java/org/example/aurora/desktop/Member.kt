/*
 * Serializable account record whose device and profile limits default to one when absent from
 * decoded input.
 */
package org.example.aurora.desktop

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: String,
    val username: String,
    val role: String,
    val active: Boolean,
    val maxDevices: Int = 1,
    val maxProfiles: Int = 1,
)
