/*
 * Suspends on the monitor's poll and returns whatever it yields.
 */
package org.example.aurora.desktop

internal suspend fun awaitAvailability(monitor: DesktopAvailability) = monitor.poll()
