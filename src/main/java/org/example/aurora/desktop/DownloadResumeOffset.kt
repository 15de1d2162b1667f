package org.example.aurora.desktop

import java.nio.file.Path

/**
 * Compares the stored partialIdentity with the current identity to decide where to resume.
 */
private fun resumeOffset(partial: Path, row: SavedVideo, identity: String, total: Long): Long =
    downloadResumeOffset(partial, row.partialIdentity, identity, total)
