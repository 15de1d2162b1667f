/*
 * Deletes the file at path when it exists; a missing file is not an error.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path

internal fun deletePartial(path: Path) {
    Files.deleteIfExists(path)
}
