/*
 * Builds a LocalReferenceStartupPlan from session state and the metadata's "length", throwing if
 * source.fileIndex is null or "length" is missing or non-numeric.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

internal suspend fun LocalReferenceSession.startupPlan(metadata: JsonObject) =
        LocalReferenceStartupPlan(
            mediaCache,
            source.hash,
            source.fileIndex!!,
            metadata.getValue("length").jsonPrimitive.long,
            launch.choice.proven,
        )
