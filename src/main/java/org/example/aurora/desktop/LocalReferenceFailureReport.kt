/*
 * Reports a failure as a "failed" session event, then closes the session once the event call
 * returns.
 */
package org.example.aurora.desktop

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class LocalReferenceFailureReport(
    private val session: LocalReferenceSession,
    private val failure: Exception,
) {
    suspend operator fun invoke() {
        session.event(
            "failed",
            buildJsonObject {
                // Uses the class name when the message is null.
                put("reason", failure.message ?: failure.javaClass.simpleName)
            },
        )
        session.close()
    }
}
