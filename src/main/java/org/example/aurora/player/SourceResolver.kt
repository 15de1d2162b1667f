package org.example.aurora.player

import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta

/**
 * Ties keep the existing choice; only a supplemental one yields to a normal one.
 */
fun preferNormalSource(existing: SourceChoice, incoming: SourceChoice) =
    if (existing.supplemental && !incoming.supplemental) incoming else existing

/**
 * An imdb_id is tried only when it is tt followed by digits.
 */
fun hasCompatibleSource(addons: List<Addon>, meta: Meta): Boolean = addons.any { addon ->
    addon.enabled && (
        (meta.type == "channel" && addon.manifest.id == "com.linvo.stremiochannels" &&
            addon.manifest.supports("meta", meta.type, meta.id)) ||
            listOfNotNull(meta.id, meta.imdb_id?.takeIf { it.matches(Regex("tt[0-9]+")) })
                .any { addon.manifest.supports("stream", meta.type, it) }
        )
}
