/*
 * Receives media statistics: an instance is passed to libvlc_media_get_stats, and JNA copies the
 * filled native struct back into these fields.
 */
package org.example.aurora.desktop

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * JNA lays out native memory in this order, not declaration order, so it must match the native
 * struct and name each field exactly.
 */
@Structure.FieldOrder(
    "readBytes", "inputRate", "demuxBytes", "demuxRate", "corrupted", "discontinuities",
    "decodedVideo", "decodedAudio", "displayed", "lostVideo", "playedAudio", "lostAudio", "sentPackets",
    "sentBytes", "sendRate"
)
class VlcStats : Structure() {
    @JvmField var readBytes = 0
    @JvmField var inputRate = 0f
    @JvmField var demuxBytes = 0
    @JvmField var demuxRate = 0f
    @JvmField var corrupted = 0
    @JvmField var discontinuities = 0
    @JvmField var decodedVideo = 0
    @JvmField var decodedAudio = 0
    @JvmField var displayed = 0
    @JvmField var lostVideo = 0
    @JvmField var playedAudio = 0
    @JvmField var lostAudio = 0
    @JvmField var sentPackets = 0
    @JvmField var sentBytes = 0
    @JvmField var sendRate = 0f
}
