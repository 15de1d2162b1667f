package org.example.aurora.player

/** Once at least 30 s are buffered, the margin is raised to no less than 1.5. */
fun playbackProofMargin(networkMargin: Double, bufferedMs: Long): Double =
    if (bufferedMs >= 30_000L) maxOf(1.5, networkMargin) else networkMargin
