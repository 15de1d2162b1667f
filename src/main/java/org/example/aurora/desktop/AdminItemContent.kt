/*
 * Draws one admin list row as a full-width card, casting the item at the given index to a
 * JsonObject and handing it to UserRowContent. Every row gets the same shared state holders, so
 * changes to busy, error, revision, edit, devices or profiles reach all rows.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val member: MemberClient,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val revision: MutableState<Int>,
    private val edit: MutableState<JsonObject?>,
    private val devices: MutableState<Int>,
    private val profiles: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every item must be a JsonObject; a null or any other value throws ClassCastException
        // here.
        val row = items[index] as JsonObject
        // UserRowContent is built per call and then invoked with the card's ColumnScope as its
        // receiver.
        Card(modifier = Modifier.fillMaxWidth(), content = { UserRowContent(
                row,
                scope,
                member,
                busy,
                error,
                revision,
                edit,
                devices,
                profiles,
            )(this) })
    }
}
