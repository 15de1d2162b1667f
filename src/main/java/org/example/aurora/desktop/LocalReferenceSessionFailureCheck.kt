/*
 * Throws an IllegalStateException carrying the stats' "failure" text when present, and otherwise
 * returns normally.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun LocalReferenceSession.checkStartFailure() {
    stats()["failure"]?.jsonPrimitive?.contentOrNull?.let { error(it) }
}
