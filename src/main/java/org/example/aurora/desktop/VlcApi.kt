package org.example.aurora.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * JNA binds each method to the libvlc C symbol of the same name, so renaming a method breaks the
 * lookup when it is called.
 */
interface VlcApi : Library {
    fun libvlc_new(argc: Int, args: Array<String>): Pointer?
    fun libvlc_release(instance: Pointer)
    fun libvlc_media_new_location(instance: Pointer, url: String): Pointer?
    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_release(media: Pointer)
    /**
     * Parsing runs in the background; poll libvlc_media_get_parsed_status for the outcome.
     */
    fun libvlc_media_parse_with_options(media: Pointer, flags: Int, timeout: Int): Int
    fun libvlc_media_get_parsed_status(media: Pointer): Int
    fun libvlc_media_parse_stop(media: Pointer)
    fun libvlc_media_get_duration(media: Pointer): Long
    /**
     * Stores a native array of track pointers in [tracks] and returns its length; pass both to
     * libvlc_media_tracks_release when done.
     */
    fun libvlc_media_tracks_get(media: Pointer, tracks: PointerByReference): Int
    fun libvlc_media_tracks_release(tracks: Pointer, count: Int)
    fun libvlc_media_get_stats(media: Pointer, stats: VlcStats): Int
    fun libvlc_media_player_new_from_media(media: Pointer): Pointer?
    fun libvlc_media_player_release(player: Pointer)
    fun libvlc_media_player_set_hwnd(player: Pointer, handle: Pointer)
    fun libvlc_media_player_play(player: Pointer): Int
    /**
     * Nonzero pauses, zero resumes.
     */
    fun libvlc_media_player_set_pause(player: Pointer, pause: Int)
    fun libvlc_media_player_stop(player: Pointer)
    fun libvlc_media_player_get_time(player: Pointer): Long
    fun libvlc_media_player_get_length(player: Pointer): Long
    /**
     * Times are in milliseconds, as for get_time and get_length.
     */
    fun libvlc_media_player_set_time(player: Pointer, time: Long)
    fun libvlc_media_player_get_state(player: Pointer): Int // 3 = playing, 6 = ended
    fun libvlc_audio_set_volume(player: Pointer, volume: Int): Int
    fun libvlc_audio_get_volume(player: Pointer): Int
    /** SPU track ID of the current subtitle, or -1 for "disabled". */
    fun libvlc_video_get_spu(player: Pointer): Int
    /** Take a snapshot of the current frame to a file. Returns 0 on success. */
    fun libvlc_video_take_snapshot(player: Pointer, num: Int, path: String, width: Int, height: Int): Int
    /** Selects an audio track by VLC track id. */
    fun libvlc_audio_set_track(player: Pointer, id: Int): Int
    /** Current audio track id, or -1. */
    fun libvlc_audio_get_track(player: Pointer): Int
    /** Sets the subtitle (SPU) track by VLC spu id. */
    fun libvlc_video_set_spu(player: Pointer, id: Int): Int
    /** Shifts subtitle timing by [delay] microseconds. */
    fun libvlc_video_set_spu_delay(player: Pointer, delay: Long): Int
    /** Adds an external slave (subtitle) to the current media. type: 0=subtitle, 1=audio. */
    fun libvlc_media_player_add_slave(player: Pointer, type: Int, uri: String, select: Int): Int
}
