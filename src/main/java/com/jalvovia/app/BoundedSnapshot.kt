/*
 * Checks a server's snapshot response against the client's protocol, schema version and vault,
 * then wraps it so that its fields can be read as properties over the raw JSON. parse is the entry
 * point. It throws IllegalArgumentException carrying a code string at the first check that fails,
 * and returns the wrapped descriptor otherwise. The properties re-read the JSON on every access,
 * so they are only known to succeed once parse has confirmed that the fields exist. A "building"
 * descriptor must have no counts and no change cursor, while a "ready" one must have both.
 */
package com.jalvovia.app

import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.SCHEMA_VERSION
import com.jalvovia.domain.SYNC_PROTOCOL
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * nextCursor defaults to null and downloaded to false; parse never sets either of them.
 */
data class BoundedSnapshot(
    val descriptor: JsonObject,
    val nextCursor: String? = null,
    val downloaded: Boolean = false,
) {
    val snapshot: JsonObject get() = descriptor.getValue("snapshot").jsonObject
    val id: String get() = snapshot.getValue("snapshotId").jsonPrimitive.content
    val token: String get() = snapshot.getValue("token").jsonPrimitive.content
    val highWater: Long get() = snapshot.getValue("highWaterSequence").jsonPrimitive.long
    /**
     * Parses an ISO-8601 instant into epoch milliseconds, and throws if the text is not an
     * instant.
     */
    val expiresAt: Long get() = Instant.parse(snapshot.getValue("expiresAt").jsonPrimitive.content).toEpochMilli()
    val ready: Boolean get() = descriptor.getValue("state").jsonPrimitive.content == "ready"
    val counts: JsonObject get() = snapshot.getValue("counts").jsonObject
    val changeCursor: String get() = descriptor.getValue("changeCursor").jsonPrimitive.content

    /**
     * expiresAt and vaultId are compared as raw JSON elements, so the same instant written in a
     * different form counts as a different cut.
     */
    fun sameCut(other: BoundedSnapshot) =
        id == other.id && token == other.token && highWater == other.highWater &&
            snapshot.getValue("expiresAt") == other.snapshot.getValue("expiresAt") &&
            descriptor.getValue("vaultId") == other.descriptor.getValue("vaultId")

    companion object {
        val kinds = listOf("memo", "tag", "revision", "asset")
        fun parse(response: JsonObject, vaultId: String): BoundedSnapshot {
            // A missing snapshotProfile gives null through the safe calls, so it fails as a
            // profile mismatch rather than as a missing key.
            if (response["snapshotProfile"]?.jsonPrimitive?.content != "bounded-v1") {
                throw IllegalArgumentException("CLOUD_UPDATE_REQUIRED")
            }
            if (response.getValue("protocol").jsonPrimitive.content != SYNC_PROTOCOL ||
                response.getValue("schemaVersion").jsonPrimitive.int != SCHEMA_VERSION
            ) throw IllegalArgumentException("SNAPSHOT_PROTOCOL_MISMATCH")
            if (response.getValue("vaultId").jsonPrimitive.content != vaultId) {
                throw IllegalArgumentException("SNAPSHOT_VAULT_MISMATCH")
            }
            if (response.getValue("state").jsonPrimitive.content !in setOf("building", "ready")) {
                throw IllegalArgumentException("SNAPSHOT_STATE_INVALID")
            }
            val descriptor = BoundedSnapshot(response)
            // This call is made only for its check, and its result is discarded.
            Domain.identifier(descriptor.id)
            // The high-water sequence must stay within the largest integer a double holds exactly.
            if (descriptor.token.length !in 1..4096 || descriptor.highWater !in 0L..9_007_199_254_740_991L) {
                throw IllegalArgumentException("SNAPSHOT_DESCRIPTOR_INVALID")
            }
            if (descriptor.snapshot.getValue("scope").jsonPrimitive.content != "full-vault") {
                throw IllegalArgumentException("SNAPSHOT_SCOPE_MISMATCH")
            }
            ContentTime(descriptor.snapshot.getValue("expiresAt").jsonPrimitive.content, "+00:00").validate()
            if (descriptor.ready) {
                val counts = descriptor.counts
                // The keys must be exactly the four kinds, each holding a non-string number. For
                // example, counts of 1,500,000 and 600,000 each pass this check, but their sum of
                // 2,100,000 fails the total limit below.
                val valid = counts.keys == kinds.toSet() && counts.all { (_, count) ->
                    count.jsonPrimitive.let { !it.isString && it.long in 0..2_000_000 }
                }
                if (!valid || kinds.sumOf { counts.getValue(it).jsonPrimitive.long } > 2_000_000) {
                    throw IllegalArgumentException("SNAPSHOT_COUNTS_INVALID")
                }
                if (descriptor.changeCursor.length !in 1..4096) {
                    throw IllegalArgumentException("SNAPSHOT_CURSOR_INVALID")
                }
            } else {
                // A building snapshot must carry no counts, and its response no change cursor;
                // retryAfterMs is then required.
                if (descriptor.snapshot.containsKey("counts") || response.containsKey("changeCursor")) {
                    throw IllegalArgumentException("SNAPSHOT_BUILD_STATE_INVALID")
                }
                // retryAfterMs must be a JSON number from 0 to 5000, so a quoted "100" fails even
                // though its text is a valid number.
                if (response.getValue("retryAfterMs").jsonPrimitive.isString ||
                    response.getValue("retryAfterMs").jsonPrimitive.int !in 0..5000
                ) throw IllegalArgumentException("SNAPSHOT_RETRY_INVALID")
            }
            return descriptor
        }
    }
}
