package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Replaces any existing output in one step. It throws if the move cannot be atomic.
 */
private fun moveIntoPlace(partial: Path, output: Path): Path = Files.move(
    partial,
    output,
    StandardCopyOption.REPLACE_EXISTING,
    StandardCopyOption.ATOMIC_MOVE,
)
