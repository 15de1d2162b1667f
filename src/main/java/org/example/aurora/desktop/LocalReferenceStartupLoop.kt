/*
 * Waits, before playback starts, until the startup reserve is verified. Each pass checks that the
 * session is live, reads the backend state, builds a plan once metadata arrives, builds a gate
 * from the media details and feeds it byte counts every 250 ms. The plan, reserve reader and gate
 * sit in shared Ref holders, so other code holding the same refs sees what is set here. Acceptance
 * shows the surface and sends the release command; rejection or failure throws.
 */
package org.example.aurora.desktop

import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.example.aurora.player.StartupMedia
import org.example.aurora.player.StartupRejected
import org.example.aurora.player.SustainableStartup

/**
 * Polls the backend until the startup reserve is verified, then shows the surface
 * and starts the picture.
 */
internal class LocalReferenceStartupLoop(
    private val session: LocalReferenceSession,
    private val plan: Ref.ObjectRef<LocalReferenceStartupPlan>,
    private val reserveReader: Ref.ObjectRef<Deferred<Unit>>,
    private val gate: Ref.ObjectRef<SustainableStartup>,
    private val observations: ArrayList<Pair<Long, Long>>,
    private val original: String?,
    private val status: (String) -> Unit,
    private val show: suspend () -> Unit,
    private val outerScope: CoroutineScope,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            scope.ensureActive()
            // A stop flag, a stored playback error or a dead mpv or backend process aborts with
            // IllegalStateException before the backend is queried.
            check(!session.stopped.get())
            session.playbackError?.let { error(it) }
            check(session.mpv?.isAlive == true) { "mpv_closed" }
            check(session.backend?.isAlive == true) { "backend_closed" }

            val state: JsonObject = withContext(Dispatchers.IO) { session.state() }
            // A failure field in the state aborts the loop, with its text as the message.
            state["failure"]?.jsonPrimitive?.contentOrNull?.let { error(it) }
            val received = state.getValue("received").jsonPrimitive.long
            val now = session.elapsed()
            val metadata = state["metadata"] as? JsonObject

            // The plan is built at most once. A non-null prefetchBytes is logged as a cache hit
            // and starts a reserve read of that size before the gate exists.
            if (plan.element == null && metadata != null) {
                plan.element = withContext(Dispatchers.IO) { session.startupPlan(metadata) }
                val bytes = plan.element!!.prefetchBytes
                session.event("analysis_cache", buildJsonObject {
                    put("hit", bytes != null)
                    if (bytes != null) {
                        put("reserveBytes", bytes)
                    }
                })
                if (bytes != null) {
                    reserveReader.element = session.readReserve(outerScope, session, plan, bytes)
                }
            }

            // A finished reserve read is awaited so its failure surfaces here.
            if (reserveReader.element?.isCompleted == true) {
                // await rethrows the reader's failure. Clearing the ref lets the gate section
                // start a new read.
                reserveReader.element!!.await()
                reserveReader.element = null
            }

            if (gate.element == null) {
                // Samples taken before the gate exists are replayed into it once it is built.
                observations.add(now to received)
                val details = session.media
                if (details != null && plan.element != null) {
                    // The duration arrives as text in seconds and is truncated to whole
                    // milliseconds, e.g. "12.3456" gives 12345.
                    val duration = (details.getValue("duration").jsonPrimitive.content.toDouble() * 1000).toLong()
                    val audio = (details["tracks"]?.jsonArray ?: emptyList())
                        .map { it.jsonObject }
                        .filter { it["type"]?.jsonPrimitive?.content == "audio" }
                        .map { it["lang"]?.jsonPrimitive?.contentOrNull }
                    // Audio tracks with no lang become "und", both in the list and in the
                    // comma-joined string.
                    val facts = StartupMedia(duration, audio.map { it ?: "und" }, audio.joinToString(",") { it ?: "und" }, false)
                    val measured = plan.element!!.inspect(facts, original)
                    gate.element = measured
                    // Replayed samples carry 0 verified bytes.
                    observations.forEach { (at, bytes) ->
                        measured.observe(at, bytes, 0L)
                    }
                    session.event("media_ready", buildJsonObject {
                        put("durationMs", duration)
                        put("length", measured.length)
                        put("reserveBytes", measured.bufferBytes)
                        put("requiredRate", measured.requiredRate)
                        // The logged target rate is 1.5 times the required rate, e.g. 2000 becomes
                        // 3000.0.
                        put("targetRate", measured.requiredRate * 1.5)
                        put("proven", session.launch.choice.proven)
                    })
                } else {
                    status("A receber metadados e preparar o v\u00eddeo\u2026")
                }
            }

            val active = gate.element
            if (active != null) {
                val resident = state.getValue("verifiedPrefixBytes").jsonPrimitive.long
                // With no read in flight, sampled is clamped down to the backend's verified
                // prefix.
                if (reserveReader.element == null && session.sampled.get() > resident) {
                    session.sampled.set(resident)
                }
                // A read for the gate's full buffer size starts whenever none is running and
                // sampled is still below that size.
                if (reserveReader.element == null && session.sampled.get() < active.bufferBytes) {
                    reserveReader.element = session.readReserve(outerScope, session, plan, active.bufferBytes)
                }
                // Only bytes that are both sampled and resident count, e.g. 600 KiB sampled and
                // 400 KiB resident gives 400 KiB.
                val verified = min(session.sampled.get(), resident)
                val accepted = active.observe(now, received, verified)
                session.event("reserve_sample", buildJsonObject {
                    put("verifiedBytes", verified)
                    put("targetBytes", active.bufferBytes)
                    put("received", received)
                    put("sustainedRate", active.sustainedRate)
                    put("recentRate", active.recentRate)
                    put("requiredRate", active.requiredRate)
                })
                // Integer division shows 1500 bytes as 1 KiB.
                status("A verificar a reserva: " + session.sampled.get() / 1024 + " / " + active.bufferBytes / 1024 + " KiB")
                if (accepted) {
                    session.event("reserve_passed", buildJsonObject {
                        put("verifiedBytes", verified)
                        put("targetBytes", active.bufferBytes)
                        put("sustainedRate", active.sustainedRate)
                        put("recentRate", active.recentRate)
                        put("targetRate", active.requiredRate * 1.5)
                    })
                    show()
                    break
                }
                // This is checked only when the sample was not accepted. A non-null reason ends
                // startup with StartupRejected.
                active.rejection(now, verified)?.let { throw StartupRejected(it) }
            }

            delay(250L)
        }

        session.event("surface_shown")
        // The release command is sent only after show has returned and surface_shown has been
        // logged.
        withContext(Dispatchers.IO) { session.releaseCommand() }
        status("A iniciar a imagem\u2026")
    }
}
