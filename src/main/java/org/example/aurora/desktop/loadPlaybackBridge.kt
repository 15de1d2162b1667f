/*
 * Builds a playback bridge from the channel's URL and from whether the playlist allows plain HTTP.
 */
package org.example.aurora.desktop

import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.IptvPlaylist

internal suspend fun loadPlaybackBridge(channel: IptvChannel, list: IptvPlaylist): IptvPlaybackBridge = IptvPlaybackBridge(channel.url, list.allowHttp)
