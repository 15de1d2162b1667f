package org.example.aurora.desktop

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun saveProfileName(
    member: MemberClient,
    profile: Profile,
    name: MutableState<String>,
) {
    // Sends the name exactly as typed, with no trimming or empty check here.
    member.request(
        "v1/profiles/${profile.id}",
        buildJsonObject { put("name", name.value) },
    )
}
