/*
 * Puts a drawn app icon in the system tray, when supported, to show info balloons and to run the
 * open callback when the icon is activated. Setup, messages and removal all run through
 * invokeLater, so they execute in call order on the Swing event thread, which alone touches the
 * icon field. If setup fails or there is no tray, icon stays null and show and close do nothing.
 */
package org.example.aurora.desktop

import java.awt.Color
import java.awt.Font
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities

class DesktopNotices(open: () -> Unit) : AutoCloseable {
    private var icon: TrayIcon? = null

    init {
        if (SystemTray.isSupported()) {
            SwingUtilities.invokeLater {
                // Any failure while drawing the image or adding it to the tray is swallowed,
                // leaving icon null.
                runCatching {
                    val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)
                    val graphics = image.createGraphics()
                    graphics.color = Color(0x58d4bd)
                    graphics.fillRoundRect(0, 0, 32, 32, 8, 8)
                    graphics.color = Color(0x0b1220)
                    graphics.font = Font("SansSerif", Font.BOLD, 26)
                    graphics.drawString("Λ", 6, 26)
                    graphics.dispose()
                    icon = TrayIcon(image, "Aurora").apply {
                        isImageAutoSize = true
                        addActionListener { open() }
                    }.also { SystemTray.getSystemTray().add(it) }
                }
            }
        }
    }

    fun show(message: String) {
        SwingUtilities.invokeLater {
            icon?.displayMessage("Aurora", message, TrayIcon.MessageType.INFO)
        }
    }

    override fun close() {
        SwingUtilities.invokeLater {
            // The icon is removed from the tray before being cleared, so later show calls find
            // null and do nothing.
            icon?.let(SystemTray.getSystemTray()::remove)
            icon = null
        }
    }
}
