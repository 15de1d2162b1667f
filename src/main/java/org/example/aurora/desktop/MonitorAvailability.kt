/*
 * Builds a DesktopAvailability that is tied to one owner's session, storage file and live add-on
 * list.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.State
import org.example.aurora.addons.Addon
import org.example.aurora.iptv.iptvId

internal class MonitorAvailability(
    private val store: DesktopStore,
    private val owner: String,
    private val member: MemberClient,
    private val credential: String,
    private val profileId: String,
    private val addons: State<List<Addon>>,
) {
    fun build(): DesktopAvailability = DesktopAvailability(
        store.directory.resolve("availability-${iptvId(owner)}.dpapi"),
        { member.token == credential && member.profileId == profileId },
        MonitorQualityCheck(member, addons),
    )
}
