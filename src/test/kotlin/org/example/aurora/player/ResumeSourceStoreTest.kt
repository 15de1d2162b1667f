/*
 * Checks that ResumeSourceStore keeps at most 200 rows, evicting the least recently written key.
 * It also checks that a new instance on the same file sees the same rows.
 */
package org.example.aurora.player

import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.example.aurora.addons.Stream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ResumeSourceStoreTest {
    private fun row(n: Int) = ResumeTorrent("https://addons.example/a/manifest.json", Stream(name = "s$n"))

    @Test
    fun keepsNewest200RowsAndRefreshedKeysAcrossReload(@TempDir dir: Path) {
        // The state directory does not exist yet, so writing must create it.
        val file = dir.resolve("state/resume.json").toFile()
        val store = ResumeSourceStore(file)
        repeat(201) { store.put("k$it", row(it)) }
        assertNull(store.get("k0"))
        // Rewriting k1 makes it the newest, so putting k201 evicts k2 instead.
        store.put("k1", row(999))
        store.put("k201", row(201))
        val reloaded = ResumeSourceStore(file)
        assertNull(reloaded.get("k2"))
        assertEquals(row(999), reloaded.get("k1"))
        assertEquals(row(201), reloaded.get("k201"))
        assertEquals(200, Json.parseToJsonElement(file.readText()).jsonObject.size)
    }
}
