/*
 * Wraps closing a session as a Runnable so an executor can run it.
 */
package org.example.aurora.desktop

internal class LocalReferenceContentCloseTask(
    private val session: LocalReferenceSession,
) : Runnable {
    override fun run() {
        session.close()
    }
}
