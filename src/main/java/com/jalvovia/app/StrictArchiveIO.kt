/*
 * Strict readers for restore archives: a ZIP extractor, a JSON parser, a path check and a SHA-256
 * file hasher, each of which signals any anomaly by throwing ArchiveException with a short code
 * string. extractStrictZip first walks the whole central directory. It checks each entry against
 * its local header, against the ArchiveLimits caps and against archivePath. It writes data only
 * after the entries are proven to tile the file with no gaps. Each entry is then streamed to a
 * file named by its index, with its size and CRC verified, and the caller gets archive paths
 * mapped to those files. strictJson enforces its own rules for duplicate keys, nesting depth and
 * number form, and hands only single strings and scalars to the kotlinx parser.
 */
package com.jalvovia.app

import com.jalvovia.domain.Domain
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Central helper: every rejection in this file goes through here or throws ArchiveException
 * directly, so callers can switch on the code string.
 */
internal fun archiveCheck(condition: Boolean, code: String) { if (!condition) throw ArchiveException(code) }
internal fun strictUtf8(bytes: ByteArray): String = try {
    // REPORT makes malformed or unmappable bytes throw instead of being replaced, so a name such
    // as a lone 0xFF byte fails rather than becoming a replacement character.
    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
} catch (_: Exception) { throw ArchiveException("invalid_utf8") }

/**
 * Recursive descent over one shared index, which each nested helper advances, so the helpers must
 * run in grammar order.
 */
internal fun strictJson(text: String): JsonElement {
    var index = 0
    fun fail(): Nothing = throw ArchiveException("invalid_json")
    fun ws() { while (index < text.length && text[index] in " \t\n\r") index += 1 }
    fun string(): JsonPrimitive {
        if (text.getOrNull(index++) != '"') fail()
        // start points back at the opening quote, so the substring handed to the kotlinx parser is
        // a full quoted literal and escapes are decoded there.
        val start = index - 1
        while (index < text.length) {
            // A backslash skips the next character, so an escaped quote cannot end the string; raw
            // control characters below 0x20 are rejected.
            when (val c = text[index++]) {
                '\\' -> index += 1
                '"' -> {
                    val parsed = try {
                        Json.parseToJsonElement(text.substring(start, index))
                            .jsonPrimitive
                    } catch (_: Exception) { fail() }
                    // Any exception from Domain.scalarLength on the decoded content is reported as
                    // invalid_unicode, not invalid_json.
                    try { Domain.scalarLength(parsed.content) } catch (_: Exception) {
                        throw ArchiveException("invalid_unicode")
                    }
                    return parsed
                }
                else -> if (c.code < 0x20) fail()
            }
        }
        fail()
    }
    fun value(depth: Int): JsonElement {
        // Depth counts open containers, so 65 nested arrays pass and the 66th fails, which bounds
        // recursion.
        archiveCheck(depth <= 64, "archive_limit_exceeded")
        ws()
        when (text.getOrNull(index)) {
            '{' -> {
                index += 1
                ws()
                val out = linkedMapOf<String, JsonElement>()
                if (text.getOrNull(index) == '}') { index += 1; return JsonObject(out) }
                while (true) {
                    ws()
                    val field = string().content
                    archiveCheck(field !in out, "duplicate_json_key")
                    ws(); fun consume(c: Char) { if (text.getOrNull(index++) != c) fail() }
                    consume(':')
                    out[field] = value(depth + 1)
                    ws()
                    // After each member, only a comma or the closing brace is accepted, so
                    // trailing commas and missing separators fail.
                    when (text.getOrNull(index++)) { ',' -> Unit; '}' -> break; else -> fail() }
                }
                return JsonObject(out)
            }
            '[' -> {
                index += 1
                ws()
                val out = mutableListOf<JsonElement>()
                if (text.getOrNull(index) == ']') { index += 1; return JsonArray(out) }
                while (true) {
                    out += value(depth + 1)
                    ws()
                    when (text.getOrNull(index++)) { ',' -> Unit; ']' -> break; else -> fail() }
                }
                return JsonArray(out)
            }
            '"' -> return string()
        }
        // startsWith has no word boundary; input such as "nulls" consumes "null" and then fails on
        // the leftover text at the end or at the next separator.
        for (literal in listOf("null", "true", "false")) {
            if (text.startsWith(literal, index)) {
                index += literal.length
                return Json.parseToJsonElement(literal)
            }
        }
        // The pattern rejects leading zeros and a bare dot: for "01" it matches only "0", and the
        // stray "1" then fails as trailing input or as a bad separator.
        val number = Regex("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?").find(text, index)
        // find may match later in the text, so the match must begin exactly at index.
        if (number == null || number.range.first != index) fail()
        index += number.value.length
        // Reject numbers that overflow to infinity as a Double.
        archiveCheck(kotlin.math.abs(number.value.toDouble()) <= Double.MAX_VALUE, "invalid_json")
        // The parser gets the original text, not the Double, so digits are kept as written.
        return Json.parseToJsonElement(number.value)
    }
    // After the top value only whitespace may remain, so "{}x" fails.
    return value(0).also { ws(); if (index != text.length) fail() }
}

internal fun archivePath(path: String): String {
    // Rejects empty names, names over 240 characters, backslashes, colons, control characters and
    // DEL.
    val valid = path.isNotEmpty() && path.length <= 240 && path.all {
        it != '\\' && it != ':' && it.code >= 0x20 && it != '\u007f'
    } && !path.startsWith('/') && path.split('/').none { it.isEmpty() || it == "." || it == ".." }
    archiveCheck(valid, "unsafe_archive_path")
    return path
}


/**
 * Streams the file in 64 KiB chunks and returns the digest as lowercase hex, two characters per
 * byte.
 */
internal fun fileHash(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun extractStrictZip(input: File, directory: File, cancelled: () -> Boolean = { false }): Map<String, File> {
    // 22 bytes is the size of an end-of-central-directory record with no comment, the smallest
    // possible ZIP.
    archiveCheck(input.length() in 22..ArchiveLimits.ZIP, "archive_limit_exceeded")
    return RandomAccessFile(input, "r").use { zip ->
        fun checkCancelled() = archiveCheck(!cancelled(), "restore_cancelled")
        fun readBytes(offset: Long, count: Int): ByteArray {
            // Every read is bounds-checked against the file length, so header fields cannot point
            // past the end.
            archiveCheck(offset >= 0 && offset + count <= zip.length(), "invalid_zip")
            val bytes = ByteArray(count)
            zip.seek(offset)
            zip.readFully(bytes)
            return bytes
        }
        // ZIP integers are little-endian; bytes are masked with 255 to undo sign extension.
        fun u16(offset: Long) = readBytes(offset, 2).let { (it[0].toInt() and 255) or ((it[1].toInt() and 255) shl 8) }
        fun u32(offset: Long) = readBytes(offset, 4).foldIndexed(0L) { i, s, b -> s or ((b.toLong() and 255) shl (8 * i)) }
        data class Entry(val path: String, val start: Long, val data: Long, val end: Long, val size: Long, val crc: Long, val method: Int)
        // The record is expected in exactly the last 22 bytes, and a zero comment length is
        // required, so archives with trailing comments fail.
        val end = zip.length() - 22
        archiveCheck(u32(end) == 0x06054b50L && u16(end + 20) == 0, "invalid_zip")
        val count = u16(end + 10)
        // Multi-disk archives are refused: both disk numbers must be zero and the per-disk count
        // must equal the total.
        archiveCheck(u16(end + 4) == 0 && u16(end + 6) == 0 && u16(end + 8) == count, "unsupported_zip")
        archiveCheck(count in 1..ArchiveLimits.FILES, "archive_limit_exceeded")
        val directoryStart = u32(end + 16)
        // The central directory must end exactly where the end record starts, with no gap.
        archiveCheck(u32(end + 12) + directoryStart == end, "invalid_zip")

        val entries = mutableListOf<Entry>()
        val paths = linkedSetOf<String>()
        var offset = directoryStart
        var totalDeclared = 0L
        repeat(count) {
            checkCancelled()
            archiveCheck(offset + 46 <= end && u32(offset) == 0x02014b50L, "invalid_zip")
            val flags = u16(offset + 8)
            val method = u16(offset + 10)
            // Only stored (0) and deflated (8) entries pass, and any flag bit outside the allowed
            // mask fails.
            archiveCheck(flags and 0x0806.inv() == 0 && method in setOf(0, 8), "unsupported_zip")
            archiveCheck(u16(offset + 34) == 0 && u16(offset + 6) <= 20, "unsupported_zip")
            // Only entries without a file type or marked as regular files are accepted.
            val mode = (u32(offset + 38) ushr 16) and 0xf000L
            archiveCheck(mode == 0L || mode == 0x8000L, "unsafe_archive_path")
            val crc = u32(offset + 16)
            val compressed = u32(offset + 20)
            val declared = u32(offset + 24)
            val nameLength = u16(offset + 28)
            val extraLength = u16(offset + 30)
            val commentLength = u16(offset + 32)
            val nameOffset = offset + 46
            archiveCheck(nameOffset + nameLength + extraLength + commentLength <= end, "invalid_zip")
            archiveCheck(declared <= ArchiveLimits.FILE && compressed <= ArchiveLimits.FILE, "archive_limit_exceeded")
            totalDeclared += declared
            // The running sum of declared sizes caps total expansion before any data is inflated.
            archiveCheck(totalDeclared <= ArchiveLimits.EXPANDED, "archive_limit_exceeded")
            val path = archivePath(strictUtf8(readBytes(nameOffset, nameLength)))
            // LinkedHashSet.add returns false on a repeat, which turns duplicate names into an
            // error.
            archiveCheck(paths.add(path), "duplicate_archive_path")
            fun checkExtra(startOffset: Long, length: Int) {
                archiveCheck(startOffset + length <= zip.length(), "invalid_zip")
                var position = startOffset
                while (position < startOffset + length) {
                    archiveCheck(position + 4 <= startOffset + length, "invalid_zip")
                    // Extra fields are walked as ID and length records; header ID 1 is refused and
                    // a record overrunning its block is invalid.
                    archiveCheck(u16(position) != 1, "unsupported_zip")
                    position += 4 + u16(position + 2)
                    archiveCheck(position <= startOffset + length, "invalid_zip")
                }
            }
            checkExtra(nameOffset + nameLength, extraLength)
            val local = u32(offset + 42)
            // The local header must sit before the central directory.
            archiveCheck(local + 30 <= directoryStart && u32(local) == 0x04034b50L, "invalid_zip")
            val localNameLength = u16(local + 26)
            val localExtraLength = u16(local + 28)
            val localData = local + 30 + localNameLength + localExtraLength
            // The local header's flags, method, CRC and sizes must equal the central copy, so the
            // two views cannot disagree.
            archiveCheck(
                localData + compressed <= directoryStart &&
                    u16(local + 6) == flags && u16(local + 8) == method &&
                    u32(local + 14) == crc && u32(local + 18) == compressed && u32(local + 22) == declared,
                "invalid_zip",
            )
            // The local name is compared to the already validated central name, not checked again
            // on its own.
            archiveCheck(strictUtf8(readBytes(local + 30, localNameLength)) == path, "invalid_zip")
            checkExtra(local + 30 + localNameLength, localExtraLength)
            entries += Entry(path, local, localData, localData + compressed, declared, crc, method)
            offset += 46 + nameLength + extraLength + commentLength
        }
        archiveCheck(offset == end, "invalid_zip")
        // Sorted by local offset, each entry must start where the previous one's data ended,
        // starting at 0 and ending at directoryStart. This leaves no hidden bytes or overlapping
        // entries.
        entries.sortedBy { it.start }.fold(0L) { expected, entry ->
            archiveCheck(entry.start == expected, "invalid_zip")
            entry.end
        }.let { archiveCheck(it == directoryStart, "invalid_zip") }

        // mkdirs returns false for an existing directory, hence the isDirectory fallback.
        archiveCheck(directory.mkdirs() || directory.isDirectory, "restore_storage_failed")
        entries.mapIndexed { index, entry ->
            checkCancelled()
            // Output files are named by entry index, so archive paths never touch the file system.
            val output = File(directory, index.toString())
            var outputSize = 0L
            val checksum = CRC32()
            fun write(bytes: ByteArray, size: Int, stream: FileOutputStream) {
                outputSize += size
                // The size is checked before writing, so an entry that inflates past its declared
                // size stops at the first excess chunk.
                archiveCheck(outputSize <= entry.size, "zip_size_mismatch")
                stream.write(bytes, 0, size)
                checksum.update(bytes, 0, size)
            }
            output.outputStream().use { raw ->
                val buffer = ByteArray(65536)
                zip.seek(entry.data)
                var remaining = entry.end - entry.data
                if (entry.method == 0) {
                    while (remaining > 0) {
                        checkCancelled()
                        val read = minOf(buffer.size.toLong(), remaining).toInt()
                        zip.readFully(buffer, 0, read)
                        write(buffer, read, raw)
                        remaining -= read
                    }
                } else {
                    // nowrap mode reads raw deflate data with no zlib header, which is the form
                    // ZIP stores.
                    val inflater = Inflater(true)
                    val out = ByteArray(65536)
                    try {
                        while (!inflater.finished()) {
                            checkCancelled()
                            if (inflater.needsInput()) {
                                // Needing input with no compressed bytes left means the stream is
                                // truncated.
                                archiveCheck(remaining > 0, "invalid_zip")
                                val read = minOf(buffer.size.toLong(), remaining).toInt()
                                zip.readFully(buffer, 0, read)
                                inflater.setInput(buffer, 0, read)
                                remaining -= read
                            }
                            val produced = try { inflater.inflate(out) } catch (_: DataFormatException) {
                                throw ArchiveException("invalid_zip")
                            }
                            // Producing nothing while neither finished nor starved would loop
                            // forever, so that state is treated as invalid.
                            if (produced > 0) write(out, produced, raw) else archiveCheck(inflater.finished() || inflater.needsInput(), "invalid_zip")
                        }
                    } finally {
                        inflater.end()
                    }
                }
                archiveCheck(outputSize == entry.size, "zip_size_mismatch")
                archiveCheck(checksum.value == entry.crc, "zip_crc_mismatch")
                // The data is synced to disk before the stream closes, so a finished extraction
                // survives a crash.
                raw.fd.sync()
            }
            entry.path to output
        }.toMap()
    }
}
