/*
 * Supplies a focusRing modifier that returns the receiver unchanged, adding nothing.
 */
package org.example.aurora.desktop

import androidx.compose.ui.Modifier

fun Modifier.focusRing(): Modifier = this
