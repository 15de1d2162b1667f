/*
 * Checks that a library change's identity key separates a quote-comma id from a separate videoId,
 * stays the same when only position or revision change, and that decoding JSON without opId
 * produces a new opId each time.
 */
package org.example.aurora.data

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class LibraryChangeTest {
    @Test
    fun identityKeyCannotCollideAndOpIdIsFreshWhenAbsent() {
        val a = LibraryChange("favorite", "movie", "a\",\"b", metaJson = "{}")
        val b = LibraryChange("favorite", "movie", "a", videoId = "b", metaJson = "{}")
        assertNotEquals(a.key, b.key)
        assertEquals(a.key, a.copy(position = 10, revision = 3).key)
        val text = """{"kind":"progress","type":"series","id":"x","videoId":"x:1:2","metaJson":"{}"}"""
        assertNotEquals(Json.decodeFromString<LibraryChange>(text).opId, Json.decodeFromString<LibraryChange>(text).opId)
    }
}
