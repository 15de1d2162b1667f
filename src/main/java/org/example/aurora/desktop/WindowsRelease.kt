/*
 * Describes a Windows release: version, installer, byte size and SHA-256 checksum.
 */
package org.example.aurora.desktop

data class WindowsRelease(
    val version: String,
    val installer: String,
    val bytes: Long,
    val sha256: String,
)
