/*
 * Waits for the service's subtitle preference path, then passes any preferences it returns to
 * loadRecommendations.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

internal suspend fun loadSubtitleRecords(
    service: PlaybackService,
    subtitleRecordsState: MutableState<Map<String, JsonObject>>,
) {
    // Polls every 100 ms and stops only when the path appears or the coroutine is cancelled.
    while (service.subtitlePreferencePath == null) delay(100)
    service.subtitlePreferences()?.let { records -> loadRecommendations(subtitleRecordsState, records) }
}
