/*
 * Shows the canvas and makes its panel lay out at once.
 */
package org.example.aurora.desktop

import java.awt.Canvas
import javax.swing.JPanel

internal class LocalReferenceCanvasLayout(
    private val canvas: Canvas,
    private val panel: JPanel,
) {
    suspend operator fun invoke() {
        canvas.setVisible(true)
        panel.revalidate()
        panel.doLayout()
        // Throws IllegalStateException if layout left the canvas hidden or with zero width or
        // height.
        check(canvas.isShowing && canvas.width > 0 && canvas.height > 0)
    }
}
