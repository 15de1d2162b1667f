/*
 * Draws one of a small set of line-art icons, chosen by an exact string key, on a 24dp canvas in
 * the current content color. Every shape is given in 24-unit grid coordinates inside a scale
 * transform, so outlines and the private line helper both use a 1.8-unit stroke that scales with
 * the canvas. Any key with no matching branch gets a circle holding a bar and a dot.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AuroraIcon(name: String, label: String, modifier: Modifier = Modifier) {
    // The color is read here because composition locals can only be read in composable code, not
    // inside the draw lambda.
    val c = LocalContentColor.current
    // The label becomes the content description, so screen readers announce the icon by it.
    Canvas(modifier.size(24.dp).semantics { contentDescription = label }) {
        // Icon shapes are defined on a 24x24 grid and scaled to the canvas size.
        withTransform({ scale(size.width / 24f, size.height / 24f, Offset.Zero) }) {
            // Because it is applied inside the scale, this width is in grid units: on a 48px
            // canvas the scale is 2 and outlines draw 3.6px wide.
            val stroke = Stroke(1.8f)
            // Matching is exact and case-sensitive; an unrecognised or misspelled key falls
            // through to the else shape.
            when (name) {
                "play" -> drawPath(Path().apply { moveTo(7f, 4f); lineTo(21f, 12f); lineTo(7f, 20f); close() }, c)
                "pause" -> { drawRect(c, Offset(6f, 4f), Size(4f, 16f)); drawRect(c, Offset(14f, 4f), Size(4f, 16f)) }
                "search" -> { drawCircle(c, 7f, Offset(10f, 10f), style = stroke); line(c, 15f, 15f, 22f, 22f) }
                "admin" -> drawPath(Path().apply { moveTo(12f, 2f); lineTo(21f, 6f); lineTo(19f, 16f); lineTo(12f, 22f); lineTo(5f, 16f); lineTo(3f, 6f); close() }, c, style = stroke)
                "library" -> {
                    drawRoundRect(c, Offset(4f, 4f), Size(16f, 17f), CornerRadius(2f), style = stroke)
                    line(c, 8f, 4f, 8f, 21f)
                }
                "download" -> {
                    // A shaft ending in an arrowhead at (12,16), then a three-sided tray open at
                    // the top.
                    line(c, 12f, 3f, 12f, 16f); line(c, 7f, 11f, 12f, 16f); line(c, 12f, 16f, 17f, 11f)
                    line(c, 4f, 18f, 4f, 21f); line(c, 4f, 21f, 20f, 21f); line(c, 20f, 21f, 20f, 18f)
                }
                "settings" -> {
                    drawCircle(c, 4f, Offset(12f, 12f), style = stroke)
                    drawCircle(c, 9f, Offset(12f, 12f), style = stroke)
                    for (i in 0..7) {
                        // Eight ticks 45 degrees apart run from radius 8 to 11; i = 0 gives
                        // (20,12) to (23,12), and i = 2 gives (12,20) to (12,23), since y grows
                        // downward.
                        val a = i * PI / 4
                        line(c, (12 + 8 * cos(a)).toFloat(), (12 + 8 * sin(a)).toFloat(), (12 + 11 * cos(a)).toFloat(), (12 + 11 * sin(a)).toFloat())
                    }
                }
                "volume" -> {
                    drawPath(Path().apply { moveTo(3f, 9f); lineTo(7f, 9f); lineTo(12f, 4f); lineTo(12f, 20f); lineTo(7f, 15f); lineTo(3f, 15f); close() }, c, style = stroke)
                    // The sweep runs from -50 to +50 degrees through three o'clock, inside a box
                    // centred at (15.5,12), giving a sound wave right of the speaker.
                    drawArc(c, -50f, 100f, false, Offset(9f, 3f), Size(13f, 18f), style = stroke)
                }
                "muted" -> {
                    // The slash and the same speaker outline as the volume icon, without the wave.
                    line(c, 4f, 4f, 20f, 20f)
                    drawPath(Path().apply { moveTo(3f, 9f); lineTo(7f, 9f); lineTo(12f, 4f); lineTo(12f, 20f); lineTo(7f, 15f); lineTo(3f, 15f); close() }, c, style = stroke)
                }
                "back" -> { line(c, 19f, 12f, 5f, 12f); line(c, 5f, 12f, 11f, 6f); line(c, 5f, 12f, 11f, 18f) }
                "forward" -> { line(c, 5f, 12f, 19f, 12f); line(c, 19f, 12f, 13f, 6f); line(c, 19f, 12f, 13f, 18f) }
                "addons" -> {
                    drawRoundRect(c, Offset(4f, 4f), Size(16f, 16f), CornerRadius(3f), style = stroke)
                    line(c, 12f, 8f, 12f, 16f); line(c, 8f, 12f, 16f, 12f)
                }
                "clock" -> { drawCircle(c, 9f, Offset(12f, 12f), style = stroke); line(c, 12f, 6f, 12f, 12f); line(c, 12f, 12f, 17f, 15f) }
                else -> { drawCircle(c, 9f, Offset(12f, 12f), style = stroke); line(c, 12f, 10f, 12f, 17f); drawCircle(c, 1f, Offset(12f, 6f)) }
            }
        }
    }
}

/**
 * The fixed 1.8 width matches the outline stroke and is in grid units, since this helper is only
 * called inside the scale transform.
 */
private fun DrawScope.line(color: Color, x: Float, y: Float, x2: Float, y2: Float) =
    drawLine(color, Offset(x, y), Offset(x2, y2), strokeWidth = 1.8f)
