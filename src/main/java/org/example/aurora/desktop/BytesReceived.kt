/*
 * Reports bytes received so far: the measured torrent engine's count when one is set, otherwise
 * the direct-download counter.
 */
package org.example.aurora.desktop

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal fun bytesReceived(measuring: AtomicReference<DesktopTorrent?>, transferred: AtomicLong): Long =
    measuring.get()?.engine?.received() ?: transferred.get()
