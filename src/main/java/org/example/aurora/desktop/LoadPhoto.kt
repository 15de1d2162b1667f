/*
 * Turns the chooser's selected file into the profile photo string.
 */
package org.example.aurora.desktop

import javax.swing.JFileChooser

internal suspend fun loadPhoto(chooser: JFileChooser): String =
    profilePhoto(chooser.selectedFile.toPath())
