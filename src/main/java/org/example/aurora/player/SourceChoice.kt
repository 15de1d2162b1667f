/*
 * Bundles the addon, stream and resolved source chosen for playback, with optional flags and an
 * audio language.
 */
package org.example.aurora.player

import org.example.aurora.addons.Addon
import org.example.aurora.addons.Stream

data class SourceChoice(
    val addon: Addon,
    val stream: Stream,
    val source: ResolvedSource,
    val proven: Boolean = false,
    val audioLanguage: String? = null,
    val supplemental: Boolean = false,
)
