/*
 * Records a chosen source with the wall-clock and monotonic click times taken when it is
 * constructed.
 */
package org.example.aurora.desktop

import org.example.aurora.player.SourceChoice

internal data class LocalReferenceLaunch(val choice:SourceChoice,val clickedAt:Long=System.currentTimeMillis(),val clickedNanos:Long=System.nanoTime(),val excludedFromAutomaticSelection:Boolean=false)
