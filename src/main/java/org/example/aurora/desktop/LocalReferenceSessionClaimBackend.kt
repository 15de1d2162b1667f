/*
 * Claims a prepared local backend for the session and checks that it matches the session's source
 * and starts with an empty cache. It then opens a streaming source if needed, logs click and claim
 * events, and asks the backend to start discovery. The lease, process, endpoint and player are
 * stored under the ownership lock only after a stopped check, so a closed session never keeps the
 * lease. Every failed check throws and ends the claim.
 */
package org.example.aurora.desktop

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun LocalReferenceSession.claimBackend() {
        // The lease is acquired before the lock is taken; if the session has already stopped, it
        // is closed instead of stored.
        val lease = LocalReferenceRuntime.acquire()
        val prepared = lease.value
        synchronized(ownership) {
            if (stopped.get()) {
                lease.close()
                throw CancellationException("session_closed")
            }
            backendLease = lease
            directory = prepared.directory
            backend = prepared.process
            endpoint = prepared.endpoint
            mpv = prepared.player
        }
        // The prepared backend must match the session's direct mode and, unless it is streaming,
        // must be configured for this source's hash.
        check(
            prepared.direct == direct &&
                (prepared.streaming || prepared.config.value("hash") == source.hash),
        ) { "prepared_backend_mismatch" }
        val process = backend!!
        check(process.isAlive) { "prepared_backend_closed" }
        val before = stats()
        // The claim requires no metadata and zero received bytes, so the claim event below can
        // report zero and false as fixed values.
        check(before["metadata"] is JsonNull && before.getValue("received").jsonPrimitive.long == 0L) {
            "test_cache_not_empty"
        }
        if (prepared.streaming) {
            val body = buildJsonObject {
                put("hash", source.hash)
                // A null file index throws here, so streaming requires the source to carry one.
                put("fileIndex", source.fileIndex!!)
            }.toString()
            client.newCall(
                Request.Builder()
                    .url(endpoint("open"))
                    .post(body.toRequestBody())
                    .build(),
            ).execute().use {
                check(it.isSuccessful) { "source_open_failed" }
                // The open response replaces endpoint, and the start request below resolves
                // against that new value.
                endpoint = Json.parseToJsonElement(it.body.string()).jsonObject
            }
        }
        event(
            "click",
            buildJsonObject {
                put("clickedAt", launch.clickedAt)
                put("hash", source.hash)
                put("fileIndex", source.fileIndex!!)
                put("proven", launch.choice.proven)
                put("excludedFromAutomaticSelection", launch.excludedFromAutomaticSelection)
                put("startupMode", if (direct) "stremio" else "aurora")
            },
        )
        event(
            "backend_claimed",
            buildJsonObject {
                put("prestarted", lease.prestarted)
                put("receivedBeforeClick", 0)
                put("metadataBeforeClick", false)
            },
        )
        // A direct, non-streaming run uses up the direct test setting and stops the shared runtime
        // before discovery is requested.
        if (direct && !prepared.streaming) {
            config.consumeDirectTest()
            LocalReferenceRuntime.stop()
        }
        // Only a 202 reply counts as success; any other code, including 200, fails the claim.
        client.newCall(
            Request.Builder()
                .url(endpoint("start"))
                .post(ByteArray(0).toRequestBody(contentType = null))
                .build(),
        ).execute().use { response -> check(response.code == 202) { "discovery_start_failed" } }
        event("discovery_requested")
    }
