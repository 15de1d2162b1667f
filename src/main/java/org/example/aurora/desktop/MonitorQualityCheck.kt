/*
 * Decides whether a title's video has any usable quality source by resolving add-on choices,
 * narrowing them to the member's managed ones and filtering them by the title's original language.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.State
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Meta
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.addons.Video
import org.example.aurora.player.SourceResolver
import org.example.aurora.player.qualitySources

internal class MonitorQualityCheck(
    private val member: MemberClient,
    private val addons: State<List<Addon>>,
) : suspend (Meta, Video) -> Boolean {
    override suspend fun invoke(meta: Meta, video: Video): Boolean {
        // The add-on list is read through addons.value on each call, so later changes to the list
        // apply to later checks.
        val choices = SourceResolver(AddonClient(UrlPolicy(false)))
            .choices(addons.value, meta, video)
            .first
        val managed = managedChoices(member, choices)
        return qualitySources(managed, meta.originalLanguage).isNotEmpty()
    }
}
