/*
 * Keeps the frame window from shrinking below 960 by 600 pixels.
 */
package org.example.aurora.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

private fun applyMinimumWindowSize(scope: FrameWindowScope) {
    scope.window.minimumSize = Dimension(960, 600)
}
