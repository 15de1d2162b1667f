/*
 * Suspending helper that moves keyboard focus to the given requester.
 */
package org.example.aurora.desktop

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusOnOpen(focus: FocusRequester) {
    focus.requestFocus()
}
