package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.LinkedHashMap

/**
 * Reference-counts users of each metadata directory. A directory this object created is deleted
 * once its last user releases it, unless it was marked to keep.
 */
internal object SpeculativeMetadataOwners {
    private data class Entry(var users: Int, val created: Boolean, var keep: Boolean = false)

    private val owners = LinkedHashMap<Path, Entry>()

    @Synchronized
    fun acquire(path: Path) {
        val current = owners[path]
        if (current != null) {
            current.users++
            return
        }
        /**
         * created is read before createDirectories runs, so a directory that already existed is
         * never deleted on release.
         */
        owners[path] = Entry(1, !Files.exists(path)).also { Files.createDirectories(path) }
    }

    @Synchronized
    fun keep(path: Path) {
        owners[path]?.keep = true
    }

    @Synchronized
    fun release(path: Path) {
        val current = owners[path] ?: return
        if (--current.users > 0) return
        owners.remove(path)
        if (current.created && !current.keep && Files.exists(path)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
        }
    }
}
