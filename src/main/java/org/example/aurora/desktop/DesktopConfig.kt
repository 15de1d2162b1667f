/*
 * Loads edition settings once, on first use, from the bundled edition.properties file; the service
 * flag must read exactly "true" or "false", and it picks the window title.
 */
package org.example.aurora.desktop

import java.util.Properties

object DesktopConfig {
    private val values = Properties().apply {
        DesktopConfig::class.java.getResourceAsStream("/edition.properties")!!
            .use { load(it) }
    }
    val service = values.getProperty("service").toBooleanStrict()
    val version = values.getProperty("version")
    const val origin = "https://servico.vendor.example"
    const val atlas = "https://vendor.example/aurora/atlas/manifest.json"
    const val serviceManifest = "https://servico.vendor.example/aurora/service/manifest.json"
    const val admin = "https://servico.vendor.example/aurora/admin/"
    val title = if (service) "Aurora Serviço" else "Aurora Base"
}
