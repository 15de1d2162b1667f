/*
 * A single-argument error callback that discards any Throwable it receives.
 */
package org.example.aurora.desktop

object IgnoredThrowable: Function1<Throwable,Unit> {
	override fun invoke(it: Throwable) { }
}
