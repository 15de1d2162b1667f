/*
 * Owns one player resource from creation through inspection until a caller adopts it or it is
 * cancelled. inspect moves the state from IDLE to PREPARING to READY, take hands the resource
 * over, and cancel closes the transport and releases the resource in a background scope. All
 * mutable fields are guarded by the instance monitor, and awaitReleased waits for either path to
 * finish.
 */
package org.example.aurora.desktop

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout

internal class PreparedPlayerOwner<T: Closeable>(
    private val create: (String) -> T,
    private val inspect: suspend (T) -> VideoInspection,
) {
    private enum class State { IDLE, PREPARING, READY, ADOPTED, CLOSED }

    private var state = State.IDLE

    private var input: T? = null

    private var transport: Closeable? = null
    private var work: Deferred<VideoInspection>? = null
    private val disposed = CompletableDeferred<Unit>()

    suspend fun inspect(url: String, transport: Closeable): VideoInspection =
        supervisorScope {
            // Starting lazily means the task cannot run before ownership is registered below, so a
            // failed registration cancels it without ever calling create.
            val task = async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                val created = create(url)
                // Stored before inspection so cancel can still close the resource while inspection
                // runs.
                synchronized(this@PreparedPlayerOwner) { input = created }
                ensureActive()
                inspect(created).also {
                    ensureActive()
                    // Only a still-preparing owner may become ready; a cancel in between wins.
                    synchronized(this@PreparedPlayerOwner) {
                        if (state != State.PREPARING) throw CancellationException("prepared_player_cancelled")
                        state = State.READY
                    }
                }
            }
            try {
                synchronized(this@PreparedPlayerOwner) {
                    // A second call on the same owner fails here, and the catch closes the passed
                    // transport since nothing else owns it.
                    check(state == State.IDLE) { "prepared_player_already_owned" }
                    this@PreparedPlayerOwner.transport = transport
                    work = task
                    state = State.PREPARING
                }
            } catch (t: Throwable) {
                task.cancel(); transport.close(); throw t
            }
            // Any task failure or cancellation runs cancel, which releases the transport and
            // input, before rethrowing.
            val facts = runCatching { task.start(); task.await() }.getOrElse { cancel(); throw it }
            runCatching {
                synchronized(this@PreparedPlayerOwner) {
                    // Rechecked because cancel may run after the task sets READY but before this
                    // point.
                    if (state != State.READY) throw CancellationException("prepared_player_cancelled")
                }
                facts
            }.getOrElse { cancel(); throw it }
        }

    @Synchronized
    fun take(): T? {
        if (state != State.READY) return null
        state = State.ADOPTED
        transport = null
        // The caller now owns closing the resource, and a later cancel returns early.
        return input.also { input = null; disposed.complete(Unit) }
    }

    fun cancel() {
        val owned = synchronized(this) {
            if (state == State.CLOSED || state == State.ADOPTED) return
            state = State.CLOSED
            (transport to work).also { transport = null }
        }
        val transportFailure = runCatching { owned.first?.close() }.exceptionOrNull()
        owned.second?.cancel()
        disposal.launch {
            runCatching {
                // Joining first ensures input is final before it is closed, and a transport close
                // failure surfaces only after that.
                owned.second?.join()
                val resource = synchronized(this@PreparedPlayerOwner) {
                    input.also { input = null }
                }
                resource?.close()
                transportFailure?.let { throw it }
                disposed.complete(Unit)
            }.onFailure(disposed::completeExceptionally)
        }
    }

    suspend fun awaitReleased() = withTimeout(20_000) {
        disposed.await()
    }

    private companion object {
        val disposal = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
