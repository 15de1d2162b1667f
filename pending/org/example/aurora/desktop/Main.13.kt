package org.example.aurora.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.net.URI
import org.example.aurora.addons.Addon
import org.example.aurora.addons.Meta

/**
 * The click handler is remembered on update, installation and addon, so it is rebuilt when any of
 * them changes instead of acting on an older installation.addons.
 */
@Composable
private fun addonsLambda14_1(
    update: (List<Addon>) -> Unit,
    installation: Installation,
    addon: Addon,
    preview: MutableState<Addon?>,
    url: MutableState<String>,
): Unit =
    run {
        // Replaces any installed addon with the same manifest id, then closes the preview.
        val function_installed_1 =
            remember(update, installation, addon) {
                {
                    // Filtering runs before plus, so the new addon is never removed by its own id
                    // and always ends up last. For example, installed [a, b] plus a new b gives
                    // [a, b(new)]. With no id match, the list is just [a, b, new].
                    update(
                        installation.addons
                            .filterNot { installed -> installed.manifest.id == addon.manifest.id }
                            .plus(addon),
                    )
                    // The list is updated before the preview is cleared, so the install runs
                    // against the addon this preview was built for.
                    addonsLambda5(preview, null)
                    addonsLambda2(url, "")
                    Unit
                }
            }

        TextButton(
            onClick = function_installed_1,
            modifier = focusRing(Modifier),
            content = { Text("Instalar") },
        )
    }

@Composable
private fun addonsLambda14_2(preview: MutableState<Addon?>): Unit =
    run {
        // Without remember keys, this lambda keeps the first preview state object it saw for as
        // long as this call stays in composition.
        val function_installed_2 =
            remember {
                {
                    addonsLambda5(preview, null)
                    Unit
                }
            }

        TextButton(
            onClick = function_installed_2,
            modifier = focusRing(Modifier),
            content = { Text("Cancelar") },
        )
    }

@Composable
private fun addonsLambda14_3(addon: Addon): Unit =
    run {
        Text(addon.manifest.name)
    }

@Composable
private fun addonsLambda14_4(addon: Addon): Unit =
    run {
        // take(500) caps the description at 500 characters and keeps shorter ones whole. URI
        // throws URISyntaxException for a malformed url. A url without a host adds the text null.
        Text(
            addon.manifest.description.take(500) + "\n\n" +
                URI(addon.url).host + "\nRecursos: " +
                addon.manifest.capabilities().joinToString(),
        )
    }

@Composable
private fun addonsLambda15(
    installation: Installation,
    update: (List<Addon>) -> Unit,
    installPack: () -> Unit,
    removePack: () -> Unit,
    busy: Boolean,
): Unit = Addons(installation, update, installPack, removePack, busy)

/**
 * Each pair below reads or writes one MutableState. A write makes Compose recompose whatever read
 * that value.
 */
fun browseLambda6(cinemaOnly: MutableState<Boolean>): Boolean = cinemaOnly.value

private fun browseLambda7(
    cinemaOnly: MutableState<Boolean>,
    value_: Boolean,
): Unit = run { cinemaOnly.value = value_ }

private fun browseLambda9(chosen: MutableState<Int>): Int = chosen.value

private fun browseLambda10(
    chosen: MutableState<Int>,
    value_: Int,
): Unit = run { chosen.value = value_ }

fun browseLambda14(cursors: MutableState<Map<String, Int>>): Map<String, Int> = cursors.value

private fun browseLambda15(
    cursors: MutableState<Map<String, Int>>,
    map: Map<String, Int>,
): Unit = run { cursors.value = map }

fun browseLambda17(query: MutableState<String>): String = query.value

private fun browseLambda18(
    query: MutableState<String>,
    value_: String,
): Unit = run { query.value = value_ }

fun browseLambda20(genre: MutableState<String>): String = genre.value

private fun browseLambda21(
    genre: MutableState<String>,
    value_: String,
): Unit = run { genre.value = value_ }

fun browseLambda23(skip: MutableState<Int>): Int = skip.value

private fun browseLambda24(
    skip: MutableState<Int>,
    value_: Int,
): Unit = run { skip.value = value_ }

private fun browseLambda26(nextSkip: MutableState<Int?>): Int? = nextSkip.value

private fun browseLambda27(
    nextSkip: MutableState<Int?>,
    value_: Int?,
): Unit = run { nextSkip.value = value_ }

fun browseLambda30(items: MutableState<List<Meta>>): List<Meta> = items.value

private fun browseLambda31(
    items: MutableState<List<Meta>>,
    value_: List<Meta>,
): Unit = run { items.value = value_ }

fun browseLambda33(selected: MutableState<Meta?>): Meta? = selected.value

fun browseLambda34(
    selected: MutableState<Meta?>,
    value_: Meta?,
): Unit = run { selected.value = value_ }

private fun browseLambda36(loading: MutableState<Boolean>): Boolean = loading.value

private fun browseLambda37(
    loading: MutableState<Boolean>,
    value_: Boolean,
): Unit = run { loading.value = value_ }

private fun browseLambda39(failure: MutableState<String?>): String? = failure.value

private fun browseLambda40(
    failure: MutableState<String?>,
    value_: String?,
): Unit = run { failure.value = value_ }

private fun browseLambda42(detailFailure: MutableState<Boolean>): Boolean = detailFailure.value

private fun browseLambda43(
    detailFailure: MutableState<Boolean>,
    value_: Boolean,
): Unit = run { detailFailure.value = value_ }

private fun browseLambda45(detail: MutableState<Meta?>): Meta? = detail.value

private fun browseLambda46(
    detail: MutableState<Meta?>,
    value_: Meta?,
): Unit = run { detail.value = value_ }

private fun browseLambda48(season: MutableState<Int?>): Int? = season.value

fun browseLambda49(
    season: MutableState<Int?>,
    value_: Int?,
): Unit = run { season.value = value_ }

private fun browseLambda51(firstCatalog: MutableState<Boolean>): Boolean = firstCatalog.value

private fun browseLambda52(
    firstCatalog: MutableState<Boolean>,
    value_: Boolean,
): Unit = run { firstCatalog.value = value_ }

private fun browseLambda55(retry: MutableState<Int>): Int = retry.value

private fun browseLambda56(
    retry: MutableState<Int>,
    value_: Int,
): Unit = run { retry.value = value_ }

private fun browseLambda60(detailExpanded: MutableState<Boolean>): Boolean = detailExpanded.value

fun browseLambda61(
    detailExpanded: MutableState<Boolean>,
    value_: Boolean,
): Unit = run { detailExpanded.value = value_ }
