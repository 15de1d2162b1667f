/*
 * Holds a piece index with its byte count and verified flag.
 */
package org.example.aurora.player

data class RequiredPieceProgress(val piece: Int, val bytes: Long, val verified: Boolean)
