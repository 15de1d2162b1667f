package org.example.aurora.desktop

/** A subtitle/audio track in a video. For subtitles, [type] is 2. */
data class VideoTrack(
    val id: Int,
    val type: Int,
    val language: String?,
    /** FOURCC of track codec (e.g., 'subt', 'text') - 0 if unknown/not subtitle */
    val codec: Int = 0
) {
    val plainTextSubtitle: Boolean
        get() {
            // Only tracks of type 2 can count as plain text, whatever their codec.
            if (type != 2) return false
            // Check for common plain text subtitle codecs
            val plainTextCodecs = setOf(
                "subt", // plain text
                "text", // plain text (alternative)
                "tx3g", // 3GPP timed text
                "wvtt"  // WebVTT
            )
            // Convert codec int to 4-char string for comparison
            val codecStr = (0..3).map { (codec shr (it * 8)) and 0xFF }.map { it.toChar() }.joinToString("")
            // The codec is read low byte first, so "subt" matches only when 's' sits in bits 0-7;
            // a codec of 0 never matches.
            return plainTextCodecs.contains(codecStr)
        }
}
