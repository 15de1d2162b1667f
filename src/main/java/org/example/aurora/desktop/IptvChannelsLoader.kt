/*
 * Opens the playlist file, decodes its text and parses it as M3U; `use` closes the stream even if
 * parsing throws.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path

import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.parseM3u
import org.example.aurora.iptv.readIptvText

internal suspend fun loadChannels(file: Path): List<IptvChannel> =
    Files.newInputStream(file).use { parseM3u(it.readIptvText()) }
