/*
 * Parses JSON by hand from a Reader one character at a time, keeping a single lookahead character
 * in next, and builds kotlinx JsonElement trees. Callers walk a top-level array with array, an
 * object with fields, or newline-separated records with lines; each record goes through record(),
 * which resets the per-record node and character counters. Nesting depth, node count, string
 * length, record count and object key count are capped and duplicate keys are rejected, each
 * failure throwing ArchiveException with a code. lineMode stops whitespace from skipping newlines
 * so that lines can find record boundaries, and end() then requires that only whitespace remains.
 */
package com.jalvovia.app

import com.jalvovia.domain.Domain
import java.io.Reader
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ArchiveJsonStream(private val input: Reader) {
    /**
     * Lookahead character, or -1 at end of input; the first one is read at construction.
     */
    private var next = input.read()
    /**
     * Values parsed in the current record, containers included; reset by record().
     */
    private var nodes = 0
    /**
     * String characters read in the current record, an escape counting once; fields() also resets
     * it before each key.
     */
    private var characters = 0
    /**
     * When true, whitespace() leaves '\n' in place so a record cannot run across lines.
     */
    private var lineMode = false

    private fun fail(): Nothing = throw ArchiveException("invalid_json")

    /**
     * Returns the current lookahead and reads the next one into its place.
     */
    private fun take(): Int = next.also { next = input.read() }

    private fun whitespace() {
        while (true) {
            val value = next
            // A newline counts as whitespace only outside lineMode.
            if (value == ' '.code || value == '\r'.code || value == '\t'.code || (!lineMode && value == '\n'.code)) {
                take()
            } else {
                break
            }
        }
    }

    private fun expect(value: Char) {
        if (take() != value.code) {
            fail()
        }
    }

    private fun string(): String {
        expect('"')
        val value = StringBuilder()
        while (true) {
            val character = next
            when {
                character == '"'.code -> break
                // End of input (-1) is also below 0x20, so an unterminated string fails here as
                // invalid_json.
                character < 0x20 -> fail()
                character == '\\'.code -> {
                    // Drops the backslash; the following take() reads the escape letter.
                    take()
                    when (val escaped = take()) {
                        '"'.code -> value.append('"')
                        '\\'.code -> value.append('\\')
                        '/'.code -> value.append('/')
                        'b'.code -> value.append('\b')
                        'f'.code -> value.append('\u000C')
                        'n'.code -> value.append('\n')
                        'r'.code -> value.append('\r')
                        't'.code -> value.append('\t')
                        'u'.code -> {
                            var code = 0
                            repeat(4) {
                                val digit = take().toChar().takeIf { it.code < 0x80 }?.digitToIntOrNull(16) ?: fail()
                                code = code * 16 + digit
                            }
                            value.append(code.toChar())
                        }
                        else -> fail()
                    }
                }
                else -> value.append(take().toChar())
            }
            // Caps one string at 60,000 characters and the whole record at 262,144 (512 * 512).
            characters++
            archiveCheck(value.length <= 60_000 && characters <= 512 * 512, "archive_limit_exceeded")
        }
        // Consumes the closing quote.
        take()
        val text = value.toString()
        // Any exception from Domain.scalarLength on the finished text is reported as
        // invalid_unicode.
        try {
            Domain.scalarLength(text)
        } catch (_: Exception) {
            throw ArchiveException("invalid_unicode")
        }
        return text
    }

    private fun number(): JsonPrimitive {
        // The minus sign is stored apart from the digits and prefixed again when the double is
        // built.
        val negative = next == '-'.code
        if (negative) take()
        val digits = StringBuilder()
        // Counts digits from the first non-zero one on, including those past the 800 kept.
        var significantDigits = 0L
        // Counts every digit after the decimal point, leading zeros included.
        var fraction = 0L
        var truncated = false
        // Keeps at most 800 significant digits; a trailing '1' marks dropped non-zero digits.
        fun digit(fractional: Boolean) {
            val value = take().toChar()
            if (fractional) fraction++
            if (value != '0' || significantDigits > 0) {
                significantDigits++
                if (digits.length < 800) digits.append(value) else if (value != '0') truncated = true
            }
        }
        // A leading zero stands alone: in "012" only "0" is read, and the caller then rejects the
        // following '1'.
        if (next == '0'.code) digit(false)
        else if (next !in '1'.code..'9'.code) fail()
        else while (next in '0'.code..'9'.code) digit(false)
        if (next == '.'.code) {
            take()
            // A decimal point must be followed by at least one digit.
            if (next !in '0'.code..'9'.code) fail()
            while (next in '0'.code..'9'.code) digit(true)
        }
        var exponent = 0L
        var exponentNegative = false
        if (next == 'e'.code || next == 'E'.code) {
            take()
            if (next == '-'.code || next == '+'.code) exponentNegative = take() == '-'.code
            if (next !in '0'.code..'9'.code) fail()
            // Clamps the exponent at 1e9 so the Long cannot overflow; out-of-range results become
            // infinite (rejected below) or underflow toward zero.
            while (next in '0'.code..'9'.code) exponent = minOf(1_000_000_000L, exponent * 10 + take() - '0'.code)
        }
        // All-zero numbers such as "-0.000" return a signed zero directly.
        if (significantDigits == 0L) return JsonPrimitive(if (negative) -0.0 else 0.0)
        // The '1' sits past the 800 kept digits, so it only affects rounding; the exponent below
        // subtracts the full length, so scale is unchanged.
        if (truncated) digits.append('1')
        // Example: "12.50" keeps "1250", fraction 2, significantDigits 4: 0 - 2 + 4 - 4 = -2, giving
        // 1250e-2.
        val decimalExponent = (if (exponentNegative) -exponent else exponent) - fraction + significantDigits - digits.length
        val value = "${if (negative) "-" else ""}${digits}e$decimalExponent".toDouble()
        archiveCheck(value.isFinite(), "invalid_json")
        return JsonPrimitive(value)
    }

    private fun value(depth: Int): JsonElement {
        // Limits are depth 64 and 4096 values per record.
        nodes++
        archiveCheck(depth <= 64 && nodes <= 4096, "archive_limit_exceeded")
        whitespace()
        // Any other character goes to number(), which fails unless it starts a valid number.
        return when (next) {
            '{'.code -> {
                take()
                whitespace()
                // A linked map keeps keys in document order.
                val fields = linkedMapOf<String, JsonElement>()
                if (next == '}'.code) take() else while (true) {
                    whitespace()
                    val key = string()
                    // Repeating a key in the same object throws duplicate_json_key.
                    archiveCheck(key !in fields, "duplicate_json_key")
                    whitespace(); expect(':')
                    fields[key] = value(depth + 1)
                    whitespace()
                    if (next == '}'.code) {
                        take()
                        break
                    }
                    expect(',')
                }
                JsonObject(fields)
            }
            '['.code -> {
                take()
                whitespace()
                val values = arrayListOf<JsonElement>()
                if (next == ']'.code) take() else while (true) {
                    values += value(depth + 1)
                    whitespace()
                    if (next == ']'.code) {
                        take()
                        break
                    }
                    expect(',')
                }
                JsonArray(values)
            }
            '"'.code -> JsonPrimitive(string())
            't'.code -> { "true".forEach(::expect); JsonPrimitive(true) }
            'f'.code -> { "false".forEach(::expect); JsonPrimitive(false) }
            'n'.code -> { "null".forEach(::expect); JsonNull }
            else -> number()
        }
    }

    fun record(): JsonElement {
        // Resetting here makes the node and character limits apply to each record separately.
        nodes = 0
        characters = 0
        return value(0)
    }

    fun array(consume: (JsonElement) -> Unit) {
        whitespace()
        // A non-array value is still parsed first, so a syntax error reports its own code before
        // archive_limit_exceeded is thrown.
        if (next != '['.code) {
            record()
            throw ArchiveException("archive_limit_exceeded")
        }
        expect('[')
        whitespace()
        if (next == ']'.code) {
            take()
            return
        }
        var records = 0
        while (true) {
            records++
            archiveCheck(records <= ArchiveLimits.RECORDS, "archive_limit_exceeded")
            // Each element is parsed as its own record and handed over before the separator is
            // read.
            consume(record())
            whitespace()
            when (next) {
                ']'.code -> {
                    take()
                    break
                }
                ','.code -> expect(',')
                else -> fail()
            }
        }
    }

    fun fields(consume: (String, ArchiveJsonStream) -> Unit) {
        whitespace()
        if (next != '{'.code) {
            // As in array(), a parse error wins over invalid_archive_schema.
            record()
            throw ArchiveException("invalid_archive_schema")
        }
        expect('{')
        whitespace()
        val keys = mutableSetOf<String>()
        if (next == '}'.code) {
            take()
            return
        }
        while (true) {
            // nodes is not reset here, so a value read directly through record(), array() or
            // lines() gets its own reset.
            characters = 0
            val key = string()
            archiveCheck(keys.add(key), "duplicate_json_key")
            // At most 64 distinct keys per object.
            archiveCheck(keys.size <= 64, "invalid_archive_schema")
            whitespace()
            expect(':')
            // consume must read exactly one value from this stream; the loop then expects ',' or
            // '}'.
            consume(key, this)
            whitespace()
            when (next) {
                '}'.code -> {
                    take()
                    break
                }
                ','.code -> { expect(','); whitespace() }
                else -> fail()
            }
        }
    }

    fun lines(consume: (JsonElement) -> Unit) {
        var records = 0
        while (next != -1) {
            records++
            archiveCheck(next != '\n'.code && records <= ArchiveLimits.RECORDS, "invalid_ndjson")
            lineMode = true
            consume(record())
            lineMode = false
            // Trailing spaces, tabs and '\r' are allowed, so CRLF line endings pass.
            while (next == ' '.code || next == '\t'.code || next == '\r'.code) take()
            // A final newline is optional: after it next is -1 and the loop ends.
            when (next) {
                -1 -> return
                '\n'.code -> take()
                else -> fail()
            }
        }
    }

    fun end() {
        // Trailing whitespace is allowed, but any other character fails.
        whitespace()
        if (next != -1) fail()
    }
}
