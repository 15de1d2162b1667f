/*
 * Three source quality tiers, each carrying its display label text.
 */
package org.example.aurora.player

enum class SourceQuality(val label: String) { UHD("4K"), FULL_HD("1080p"), HD("720p") }
