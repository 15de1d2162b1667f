package org.example.aurora.addons

import kotlinx.serialization.Serializable

/**
 * validUntil and now must both be milliseconds, since the one-day cap is 86,400,000.
 */
@Serializable
data class CinemaStatus(val region: String, val validUntil: Long) {
  // Valid for the given country only while the expiry lies in the future and at most one day ahead
  fun isCurrent(now: Long, country: String = cinemaCountry()): Boolean = region == country && validUntil > now && validUntil - now <= 86_400_000L
}
