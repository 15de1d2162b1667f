/*
 * Chooses and filters external subtitle rows against stored per-language preference records,
 * rebuilds a SubtitlePresentation from a stored preference, and draws the subtitle settings
 * dialog. Each record may hold a "preference" object with a "fingerprint", which is matched
 * against rows through externalSubtitleFingerprint, and an "appearance" object. The dialog keeps
 * no state of its own: it shows the style and offset it is given and reports every edit through
 * change and shift, so the caller must store the new value and recompose before the display moves.
 * Admin controls only forward save requests, with a flag that picks between marking and removing.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.example.aurora.addons.Subtitle
import org.example.aurora.player.portugueseSubtitleRank

// The Portuguese subtitle marked as preferred, else the best-ranked Portuguese one.
fun preferredExternal(rows: List<Subtitle>, records: Map<String, JsonObject>): Subtitle? {
    val preferred = records["pt"]?.get("preference") as? JsonObject
    val fingerprint = preferred?.get("fingerprint")?.jsonPrimitive?.content
    // A stored choice beats any ranking, but only while one of the rows still carries its
    // fingerprint; otherwise the ranking below decides.
    rows.firstOrNull { externalSubtitleFingerprint(it) == fingerprint }?.let { return it }
    // Falls back to the Portuguese-family row with the lowest portugueseSubtitleRank, and returns
    // null when there is none.
    return rows.filter { subtitleFamily(it.lang) == "pt" }
        .minByOrNull { portugueseSubtitleRank(it.lang) }
}

// Hides the alternatives of a language whose preferred subtitle is among the rows.
fun visibleExternal(
    rows: List<Subtitle>,
    records: Map<String, JsonObject>,
): List<Subtitle> = rows.filter { subtitle ->
    val family = subtitleFamily(subtitle.lang)
    // Each row looks up the record of its own language family, not only Portuguese as in
    // preferredExternal.
    val preferredFingerprint = (records[family]?.get("preference") as? JsonObject)
        ?.get("fingerprint")?.jsonPrimitive?.content
    // A row stays if its family has no stored choice, if it is that choice, or if the choice is
    // absent from the rows. With pt rows A and B, an en row C and a pt preference for A, B is
    // hidden while A and C stay; if the pt preference pointed at a row not in the list, A and B
    // would both stay.
    preferredFingerprint == null ||
        externalSubtitleFingerprint(subtitle) == preferredFingerprint ||
        rows.none { externalSubtitleFingerprint(it) == preferredFingerprint }
}

/**
 * A missing preference or appearance, or a field that is absent or not of the expected kind, falls
 * back to background off, size 100, horizontal 0 and vertical 0; the assembled value then goes
 * through bounded().
 */
internal fun presentationFrom(preference: JsonObject?): SubtitlePresentation {
    val appearance = preference?.get("appearance") as? JsonObject
    return SubtitlePresentation(
        background = appearance?.get("background")?.jsonPrimitive?.booleanOrNull ?: false,
        size = appearance?.get("size")?.jsonPrimitive?.intOrNull ?: 100,
        horizontal = appearance?.get("horizontal")?.jsonPrimitive?.intOrNull ?: 0,
        vertical = appearance?.get("vertical")?.jsonPrimitive?.intOrNull ?: 0,
    ).bounded()
}

@Composable
internal fun SubtitleSettings(
    style: SubtitlePresentation,
    change: (SubtitlePresentation) -> Unit,
    offset: Long,
    shift: (Long) -> Unit,
    external: Boolean,
    admin: Boolean,
    canSave: Boolean,
    busy: Boolean,
    message: String,
    save: (Boolean) -> Unit,
    close: () -> Unit,
) {
    InAppDialog(close, "Definições das legendas", 490.dp, 570.dp) {
        val scroll = rememberScrollState()
        // The column's 18 dp end padding leaves room for the scrollbar drawn over the same box at
        // its right edge, and both read the one scroll state.
        Box(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(scroll).padding(end = 18.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (admin) {
                    HorizontalDivider()
                    Text("Legenda ideal · Administrador", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Guarda a legenda e os ajustes para este torrent. As alternativas do mesmo idioma ficam ocultas.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // save(false) asks to mark the current subtitle and settings; both buttons
                    // stay disabled while busy or when canSave is false.
                    Button(
                        { save(false) },
                        Modifier.focusRing().fillMaxWidth(),
                        enabled = canSave && !busy,
                    ) { Text(if (busy) "A guardar…" else "Marcar como legenda ideal") }
                    // save(true) asks to remove the stored mark.
                    TextButton(
                        { save(true) },
                        Modifier.focusRing(),
                        enabled = canSave && !busy,
                    ) { Text("Remover legenda marcada") }
                    // Explains why the two buttons above are disabled when saving is not allowed.
                    if (!canSave) {
                        Text(
                            "Escolhe uma legenda com idioma identificado e aguarda a identificação do torrent.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text("Sincronização", style = MaterialTheme.typography.titleMedium)
                // The offset is in milliseconds and shown in seconds, so 1500 reads "1.5 s". Each
                // press moves it by 500, clamped to ±30000: from 29800, "Atrasar" gives 30000. The
                // lambdas are remembered with offset and shift as keys, so they are rebuilt and
                // never step from an old offset. Unlike the style controls, this step stays
                // enabled for every track.
                SettingStep(
                    value = "${offset / 1000.0} s",
                    left = "Adiantar",
                    right = "Atrasar",
                    less = remember(offset, shift) {
                        { shift((offset - 500).coerceAtLeast(-30_000L)) }
                    },
                    more = remember(offset, shift) {
                        { shift((offset + 500).coerceAtMost(30_000L)) }
                    },
                )
                HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Fundo preto", Modifier.weight(1f))
                    // Reports a copy of the current style with only the background flag changed;
                    // disabled when external is false.
                    Switch(
                        checked = style.background,
                        onCheckedChange = remember(style, change) {
                            { background -> change(style.copy(background = background)) }
                        },
                        modifier = Modifier.focusRing(),
                        enabled = external,
                    )
                }
                Text("Tamanho", style = MaterialTheme.typography.titleMedium)
                // Size moves in steps of 10, so 100 becomes 110 or 90, and each result goes
                // through bounded() before it is reported.
                SettingStep(
                    value = "${style.size}%",
                    left = "−",
                    right = "+",
                    less = remember(style, change) {
                        { change(style.copy(size = style.size - 10).bounded()) }
                    },
                    more = remember(style, change) {
                        { change(style.copy(size = style.size + 10).bounded()) }
                    },
                    enabled = external,
                )
                Text("Posição", style = MaterialTheme.typography.titleMedium)
                // "Cima" raises vertical by 1 and "Baixo" lowers it, again through bounded().
                SettingStep(
                    value = "${style.vertical}",
                    left = "Baixo",
                    right = "Cima",
                    less = remember(style, change) {
                        { change(style.copy(vertical = style.vertical - 1).bounded()) }
                    },
                    more = remember(style, change) {
                        { change(style.copy(vertical = style.vertical + 1).bounded()) }
                    },
                    enabled = external,
                )
                // "Direita" raises horizontal by 1 and "Esquerda" lowers it, through bounded().
                SettingStep(
                    value = "${style.horizontal}",
                    left = "Esquerda",
                    right = "Direita",
                    less = remember(style, change) {
                        { change(style.copy(horizontal = style.horizontal - 1).bounded()) }
                    },
                    more = remember(style, change) {
                        { change(style.copy(horizontal = style.horizontal + 1).bounded()) }
                    },
                    enabled = external,
                )
                // Which note is shown depends only on external, the same flag that enables the
                // style controls.
                if (!external) Text(
                    "Esta faixa usa imagens ou formatação própria. Seleciona uma legenda de texto no CC para ajustar o estilo. A sincronização continua disponível.",
                    style = MaterialTheme.typography.bodySmall,
                ) else Text(
                    "Nas faixas embutidas, aplicar o estilo pode interromper brevemente a imagem, conservando a posição. O alinhamento horizontal usa esquerda, centro ou direita.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Restores the default SubtitlePresentation and a zero offset. This button is
                // never disabled, so it reports the default style even when the style controls are
                // disabled.
                TextButton(
                    {
                        change(SubtitlePresentation())
                        shift(0)
                    },
                    Modifier.focusRing(),
                ) { Text("Repor ajustes") }
                // The status message takes up space only when it is not blank.
                if (message.isNotBlank()) Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            VerticalScrollbar(
                rememberScrollbarAdapter(scroll),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

/**
 * Draws one value between a decrease and an increase button; enabled applies to both buttons.
 */
@Composable
private fun SettingStep(
    value: String,
    left: String,
    right: String,
    less: () -> Unit,
    more: () -> Unit,
    enabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(less, Modifier.focusRing().weight(1f), enabled = enabled) {
            Text(left, maxLines = 1)
        }
        // The value has a fixed 64 dp width, so the two weighted buttons keep equal widths as the
        // value's text grows or shrinks.
        Text(
            value,
            Modifier.width(64.dp),
            textAlign = TextAlign.Center,
        )
        OutlinedButton(more, Modifier.focusRing().weight(1f), enabled = enabled) { Text(right, maxLines = 1) }
    }
}
