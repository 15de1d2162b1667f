@file:JvmName("PosterRepositoryKt")

package org.example.aurora.desktop

/**
 * One shared instance, created when PosterRepositoryKt is first initialized.
 */
val posters = PosterRepository()
