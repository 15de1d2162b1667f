/*
 * Invokes the supplied suspending inspection and returns its result, which may be null.
 */
package org.example.aurora.player

internal suspend fun runInspection(inspect: suspend () -> StartupMedia?): StartupMedia? = inspect()
