package org.example.aurora.player

/**
 * Exception with a fixed message saying the source policy is unavailable.
 */
class DiscoveryPolicyUnavailable : Exception("Source policy unavailable")
