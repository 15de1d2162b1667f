/*
 * A three-argument diagnostic callback that discards stage, reason and error.
 */
package org.example.aurora.desktop

object IgnoredDiagnostic: Function3<String,String,Throwable,Unit> {
	override fun invoke(stage: String, reason: String, error: Throwable) { }
}
