// Test stand-in for the JalvoVia cloud relay, which cannot be had here: JSON, id, time and hash
// helpers shared by the stand-in's parts. Written from the client's code (Domain, CloudClient).
package com.jalvovia.stubs.relay

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.erdtman.jcs.JsonCanonicalizer

/** An answer other than 2xx: the body is {"error":{"code":…}}. */
class RelayError(val status: Int, val code: String, val retryAfterSeconds: Long? = null) : Exception(code)

internal object RelayJson {
    private val random = SecureRandom()
    private val identifier = Regex("[A-Za-z0-9][A-Za-z0-9_.:-]*")
    private val hex64 = Regex("[a-f0-9]{64}")
    private val utcMillis = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun newId(prefix: String) = "${prefix}_${hex(16)}"
    fun isId(value: String?) = value != null && value.length in 1..160 && identifier.matches(value)
    fun isHex64(value: String?) = value != null && hex64.matches(value)
    fun instant(millis: Long = System.currentTimeMillis()): String = utcMillis.format(Instant.ofEpochMilli(millis))
    fun time(instant: String = instant()) = buildJsonObject { put("instant", instant); put("offset", "+00:00") }
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A content time as the client decodes it: instant in UTC milliseconds, offset, optional zone. */
    fun isTime(value: JsonElement?): Boolean {
        val time = value as? JsonObject ?: return false
        if (!time.keys.containsAll(listOf("instant", "offset")) || time.keys.any { it !in setOf("instant", "offset", "zone") }) return false
        val instant = time.str("instant") ?: return false
        val offset = time.str("offset") ?: return false
        val zone = if ("zone" in time) time.str("zone") ?: return false else ""
        return runCatching { utcMillis.format(Instant.parse(instant)) == instant }.getOrDefault(false) &&
            offset.matches(Regex("[+-](0\\d|1[0-4]):[0-5]\\d")) && offset != "-00:00" && zone.length <= 100
    }

    /** Canonical JSON (RFC 8785, sorted keys, no blanks), the form the client hashes. */
    fun canonical(value: JsonElement): String = JsonCanonicalizer("""{"v":$value}""").encodedString.substring(5).dropLast(1)
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.num(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()
internal fun errorBody(error: RelayError) = buildJsonObject {
    put("error", buildJsonObject {
        put("code", error.code)
        error.retryAfterSeconds?.let { put("retryAfterSeconds", it) }
    })
}
