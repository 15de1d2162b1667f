/*
 * Suspends until the attached flag turns true, then returns the canvas's native window handle as a
 * decimal string.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Canvas
import kotlinx.coroutines.flow.first

internal class LocalReferenceAttachedIdProvider(
    private val canvas: Canvas,
    private val attached: MutableState<Boolean>,
) {
    suspend operator fun invoke(): String {
        // Wait until the canvas is attached before reading its native handle.
        snapshotFlow { attached.value }.first { value -> value }
        // Pointer.nativeValue yields the raw handle as a Long, so the result is that number's
        // text.
        return Pointer.nativeValue(Native.getComponentPointer(canvas)).toString()
    }
}
