package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

// Onde o download retomado começa: mantém os bytes do parcial se o validador não
// mudou e o tamanho cabe no total; senão trunca o parcial e recomeça do zero.
fun downloadResumeOffset(partial: Path, previous: String, current: String, total: Long): Long {
    require(total > 0 && current.isNotBlank())
    if (!Files.exists(partial)) return 0
    val size = Files.size(partial)
    // A changed validator or a partial larger than total forces a restart.
    if (previous == current && size <= total) return size
    // Empties the file without deleting it; the empty block only closes the channel.
    Files.newByteChannel(partial, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { }
    return 0
}
