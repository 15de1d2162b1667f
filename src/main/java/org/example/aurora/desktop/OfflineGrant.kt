package org.example.aurora.desktop

import kotlinx.serialization.Serializable

/**
 * One device's sign‑in grant for a profile.
 *
 * @property owner the subject id that claimed this profile.
 * @property salt  salt used when hashing the offline PIN.
 * @property pinHash hash of the offline PIN (null if no PIN set).
 * @property failures consecutive wrong‑PIN count.
 * @property blockedUntil epoch millis – sign‑in blocked until this time.
 */
@Serializable
internal data class OfflineGrant(
    val owner: String,
    val profile: String,
    val salt: String,
    val pinHash: String?,
    val failures: Int = 0,
    val blockedUntil: Long = 0,
)
