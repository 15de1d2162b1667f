/*
 * Reads the rest of a reserve byte range for a local reference session, from the session's sampled
 * count up to an exclusive end, counting the bytes without keeping them. The running call is
 * stored on the session and cleared afterwards. Reading ends on coroutine cancellation, a stopped
 * session, a short stream or an unexpected response.
 */
package org.example.aurora.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import kotlin.jvm.internal.Ref

internal class ReserveRangeReader(
    private val session: LocalReferenceSession,
    private val until: Long,
    private val plan: Ref.ObjectRef<LocalReferenceStartupPlan>,
) {
    fun read(scope: CoroutineScope) {
        val from = session.sampled.get()
        if (from >= until) return
        session.event(
            "reserve_request",
            buildJsonObject {
                put("from", from)
                put("until", until)
                put("readerPrepared", session.media != null)
            },
        )
        val request = Request.Builder()
            .url(session.endpoint("url"))
            .header("Range", "bytes=$from-${until - 1}")
            .build()
        val call = session.client.newCall(request)
        session.reserveCall = call
        try {
            call.execute().use { response ->
                check(response.code == 206) { "reserve_range_failed" }
                // The response must cover exactly that range, and the resource's total size must
                // equal the plan's length.
                check(response.header("Content-Range") == "bytes $from-${until - 1}/${plan.element!!.length}") {
                    "reserve_range_mismatch"
                }
                response.body!!.byteStream().use { stream ->
                    val buffer = ByteArray(65536)
                    while (session.sampled.get() < until) {
                        scope.ensureActive()
                        check(!session.stopped.get())
                        // Each read is capped at the bytes still missing, so sampled stops exactly
                        // at until.
                        val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), until - session.sampled.get()).toInt())
                        if (read <= 0) error("reserve_short_read")
                        session.sampled.addAndGet(read.toLong())
                    }
                }
            }
        } finally {
            // The field is cleared only if it still holds this call, so a call stored there later
            // is left in place.
            if (session.reserveCall === call) session.reserveCall = null
        }
    }
}
