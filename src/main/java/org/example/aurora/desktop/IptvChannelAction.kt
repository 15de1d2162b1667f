package org.example.aurora.desktop

import androidx.compose.runtime.MutableState

import org.example.aurora.iptv.IptvChannel
import org.example.aurora.iptv.IptvPlaylist

/**
 * Click on a channel card: unless a favourite toggle is running, the channel plays, marked with
 * its playlist's id so the video finds the playlist and its HTTP consent.
 */
internal class IptvChannelAction(
    private val playlist: IptvPlaylist,
    private val channel: IptvChannel,
    private val busy: MutableState<Boolean>,
    private val playing: MutableState<IptvChannel?>,
) : () -> Unit {
    override fun invoke() {
        if (!busy.value) playing.value = channel.copy(playlistId = playlist.id)
    }
}
