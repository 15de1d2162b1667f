/*
 * Parses an HTTP Range header into an inclusive byte span of a resource with the given length; a
 * null header means the whole resource, and malformed or out-of-range values throw.
 */
package org.example.aurora.desktop

data class ByteRange(val first: Long, val last: Long) {
    val size: Long get() = last - first + 1
    companion object {
        fun parse(value: String?, length: Long): ByteRange {
            require(length > 0)
            if (value == null) return ByteRange(0, length - 1)
            val match = Regex("bytes=([0-9]*)-([0-9]*)").matchEntire(value) ?: error("range")
            val (rawFirst, rawLast) = match.destructured
            require(rawFirst.isNotEmpty() || rawLast.isNotEmpty())
            if (rawFirst.isEmpty()) {
                val suffix = rawLast.toLong()
                require(suffix > 0)
                // Suffix form: with length 100, "bytes=-30" yields 70..99, and a larger suffix
                // starts at 0.
                return ByteRange((length - suffix).coerceAtLeast(0), length - 1)
            }
            val first = rawFirst.toLong()
            val last = rawLast.ifEmpty { (length - 1).toString() }.toLong().coerceAtMost(length - 1)
            require(first in 0..<length && last >= first)
            return ByteRange(first, last)
        }
    }
}
