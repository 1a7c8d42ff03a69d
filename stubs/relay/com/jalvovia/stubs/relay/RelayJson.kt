// Test stand-in for the JalvoVia cloud relay, which cannot be had here: JSON, id, time and hash
// helpers shared by the stand-in's parts. Written from the client's code (Domain, CloudClient).
package com.jalvovia.stubs.relay

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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

    /** Canonical JSON (sorted keys, no blanks, JSON escapes), the form the client hashes. */
    fun canonical(value: JsonElement): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: JsonElement, out: StringBuilder) {
        when (value) {
            is JsonObject -> {
                out.append('{')
                value.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    quote(key, out); out.append(':'); write(value.getValue(key), out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                value.forEachIndexed { index, item -> if (index > 0) out.append(','); write(item, out) }
                out.append(']')
            }
            JsonNull -> out.append("null")
            is JsonPrimitive -> when {
                value.isString -> quote(value.content, out)
                value.content == "true" || value.content == "false" -> out.append(value.content)
                else -> out.append(number(value.content))
            }
        }
    }

    // Integers print as digits; other numbers (which the client never sends in an envelope) as
    // the JVM prints a double.
    private fun number(text: String): String {
        text.toLongOrNull()?.let { return it.toString() }
        val number = text.toDouble()
        return if (number == Math.floor(number) && Math.abs(number) < 9e15) number.toLong().toString() else number.toString()
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (ch in text) when {
            ch == '"' -> out.append("\\\"")
            ch == '\\' -> out.append("\\\\")
            ch == '\b' -> out.append("\\b")
            ch == '\u000C' -> out.append("\\f")
            ch == '\n' -> out.append("\\n")
            ch == '\r' -> out.append("\\r")
            ch == '\t' -> out.append("\\t")
            ch < ' ' -> out.append("\\u%04x".format(ch.code))
            else -> out.append(ch)
        }
        out.append('"')
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.num(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()
internal fun errorBody(error: RelayError) = buildJsonObject {
    put("error", buildJsonObject {
        put("code", error.code)
        error.retryAfterSeconds?.let { put("retryAfterSeconds", it) }
    })
}
