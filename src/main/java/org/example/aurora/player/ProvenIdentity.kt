package org.example.aurora.player

/**
 * Value pairing a hash string with a file index, compared by both fields.
 */
data class ProvenIdentity(val hash: String, val fileIndex: Int)
