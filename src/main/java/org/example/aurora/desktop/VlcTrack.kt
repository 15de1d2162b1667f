/*
 * Views one native track record at a given pointer; the constructor reads that memory into the
 * fields at once, so values reflect the struct at construction time.
 */
package org.example.aurora.desktop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

/** Track of a video. Represent an audio, video or subtitle track. */
@Structure.FieldOrder("codec", "originalCodec", "id", "type", "profile", "level", "specific", "bitrate", "language", "description")
class VlcTrack(pointer: Pointer) : Structure(pointer) {
    @JvmField var codec = 0
    @JvmField var originalCodec = 0
    @JvmField var id = 0
    @JvmField var type = 0
    @JvmField var profile = 0
    @JvmField var level = 0
    @JvmField var specific: Pointer? = null
    @JvmField var bitrate = 0
    /**
     * These stay raw native pointers, not strings; null means no pointer was set.
     */
    @JvmField var language: Pointer? = null
    @JvmField var description: Pointer? = null
    init {
        read()
    }
}
