@file:JvmName("NativeVideoKt")

package org.example.aurora.desktop

private val localTorrentVideo = Regex("^http://127\\.0\\.0\\.1:[0-9]+/[A-Za-z0-9_-]{43}/video$")

/**
 * True only at position zero for a loopback URL with a 43-character path token.
 */
fun deferMatroskaCues(url: String, positionMs: Long): Boolean = positionMs == 0L && url.matches(localTorrentVideo)
