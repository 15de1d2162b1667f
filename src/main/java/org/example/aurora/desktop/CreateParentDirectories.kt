package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path

/**
 * Succeeds when the directories already exist. Returns the parent path.
 */
private fun createParentDirectories(output: Path): Path = Files.createDirectories(output.parent)
