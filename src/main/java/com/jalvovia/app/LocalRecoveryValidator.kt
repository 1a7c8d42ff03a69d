/*
 * Checks a local-recovery zip archive before anything from it is used, and returns its capture id
 * and how many items are missing. The archive is unpacked into a new scratch directory. The
 * manifest is checked field by field, and the two declared NDJSON files are checked by length and
 * hash. Their rows then go into a temporary SQLite database, where row counts, cross-references
 * and media listings are checked against each other. Any failed check throws, and the scratch
 * directory, database included, is deleted on every path.
 */
package com.jalvovia.app

import android.database.sqlite.SQLiteDatabase
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object LocalRecoveryValidator {
    /**
     * missing counts two things: references left unresolved, and media marked missing_or_corrupt.
     * complete is true exactly when missing is 0.
     */
    data class Verified(val captureId: String, val complete: Boolean, val missing: Long)

    // Reads strict UTF-8 newline-delimited JSON objects; every row must be non-empty and newline-terminated.
    @Throws(IOException::class)
    private fun File.lines(consume: (JsonObject) -> Unit) {
        /**
         * The decoder uses REPORT, so a malformed or unmappable byte sequence throws instead of
         * being replaced. read() returns UTF-16 units, so the row limit below counts chars, not
         * bytes.
         */
        InputStreamReader(
            FileInputStream(this),
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT),
        ).buffered().use { reader ->
            val builder = StringBuilder()
            while (true) {
                val read = reader.read()
                if (read < 0) break
                if (read == '\n'.code) {
                    // An empty line fails here, so blank rows and "\n\n" are rejected.
                    check(builder.isNotEmpty())
                    consume(strictJson(builder.toString()).jsonObject)
                    builder.setLength(0)
                    continue
                }
                // This check runs before append, so a row can hold at most 1,048,576 chars; the
                // next non-newline char throws.
                check(builder.length < 1024 * 1024) { "LOCAL_RECOVERY_ROW_LIMIT" }
                builder.append(read.toChar())
            }
            // Leftover text means the last row had no newline. An empty file passes and yields no
            // rows.
            check(builder.isEmpty()) { "LOCAL_RECOVERY_TRUNCATED_ROW" }
        }
    }

    @Throws(ArchiveException::class, IOException::class)
    fun validate(input: File, scratch: File): Verified {
        // The scratch directory must not exist yet and must be created here. The outer finally
        // deletes it recursively, so it cannot hold earlier data.
        check(!scratch.exists() && scratch.mkdirs())
        try {
            val files = extractStrictZip(input, scratch)
            val manifestFile = files.getValue("local-recovery-manifest.json")
            // The 65,536-byte cap is checked before the text is read into memory.
            check(manifestFile.length() <= 64 * 1024)
            val manifest = strictJson(manifestFile.readText(Charsets.UTF_8)).jsonObject
            // Set equality means any extra or absent manifest key fails.
            check(
                manifest.keys == setOf(
                    "format", "profileId", "retainedGeneration", "captureId", "capturedAt", "scope",
                    "queueReplayAllowed", "containsAuthentication", "complete", "missingItems", "counts", "files",
                ),
            )
            check(manifest.getValue("format").jsonPrimitive.content == "jalvovia-local-recovery/1")
            check(manifest.getValue("scope").jsonPrimitive.content == "committed-local-state-and-observed-context-for-inspection-only")
            check(!recoveryBoolean(manifest.getValue("queueReplayAllowed")) && !recoveryBoolean(manifest.getValue("containsAuthentication")))
            val captureId = Domain.identifier(manifest.getValue("captureId").jsonPrimitive.content)
            // This call only checks profileId; its result is discarded.
            Domain.identifier(manifest.getValue("profileId").jsonPrimitive.content)
            check(recoveryInteger(manifest.getValue("retainedGeneration")) >= 0)
            // capturedAt is checked with a fixed "+00:00" offset.
            ContentTime(manifest.getValue("capturedAt").jsonPrimitive.content, "+00:00").validate()

            val declared = manifest.getValue("files").jsonArray
            check(declared.size == 2)
            // There must be two entries with two distinct paths, so a duplicated path fails.
            check(declared.map { it.jsonObject.getValue("path").jsonPrimitive.content }.toSet() == setOf("local-state.ndjson", "media.ndjson"))
            declared.forEach {
                val entry = it.jsonObject
                check(entry.keys == setOf("path", "byteLength", "sha256"))
                val file = files.getValue(entry.getValue("path").jsonPrimitive.content)
                // A file must match both its declared byteLength and its sha256 string.
                check(file.length() == recoveryInteger(entry.getValue("byteLength")) && fileHash(file) == entry.getValue("sha256").jsonPrimitive.content) { "LOCAL_RECOVERY_FILE_HASH" }
            }
            val declaredCounts = manifest.getValue("counts").jsonObject
            // counts must name exactly the tables in LocalRecoveryCapture.columns. rows starts
            // each of them at 0, and a table missing from counts makes rows.getValue throw.
            check(declaredCounts.keys == LocalRecoveryCapture.columns.keys)
            val rows = declaredCounts.mapValues { 0L }.toMutableMap()
            // The database lives inside scratch, so the outer finally deletes it.
            val db = SQLiteDatabase.openOrCreateDatabase(File(scratch, "verify.sqlite"), null)
            db.use {
                // These tables have roles. rows rejects a duplicate id within one table, objects
                // holds memo, tag and asset ids, refs holds the references found, media maps each
                // hash to its size and whether media.ndjson listed it, and missing holds
                // references that did not resolve.
                it.execSQL("CREATE TABLE rows(table_name TEXT,id TEXT,PRIMARY KEY(table_name,id))")
                it.execSQL("CREATE TABLE objects(kind TEXT,id TEXT,PRIMARY KEY(kind,id))")
                it.execSQL("CREATE TABLE refs(kind TEXT,id TEXT,PRIMARY KEY(kind,id))")
                it.execSQL("CREATE TABLE media(hash TEXT PRIMARY KEY,size INTEGER,listed INTEGER NOT NULL DEFAULT 0)")
                it.execSQL("CREATE TABLE missing(kind TEXT,id TEXT,PRIMARY KEY(kind,id))")
                // If a check throws before setTransactionSuccessful, endTransaction in the finally
                // rolls back.
                it.beginTransaction()
                try {
                    // Records tag and asset references found anywhere in a nested JSON value.
                    fun collect(value: JsonElement) {
                        // Only tagIds and attachmentIds arrays and a string parentId record
                        // references; every other value is searched recursively. For example,
                        // {"tagIds":["a"],"x":{"parentId":"b"}} gives (tag,a) and (tag,b).
                        when (value) {
                            is JsonObject -> value.forEach { (key, nested) ->
                                if (key in setOf("tagIds", "attachmentIds") && nested is JsonArray) {
                                    nested.forEach { id ->
                                        val kind = if (key == "tagIds") "tag" else "asset"
                                        it.execSQL("INSERT OR IGNORE INTO refs VALUES(?,?)", arrayOf(kind, Domain.identifier(id.jsonPrimitive.content)))
                                    }
                                } else if (key == "parentId" && nested is JsonPrimitive && nested.isString) {
                                    it.execSQL("INSERT OR IGNORE INTO refs VALUES('tag',?)", arrayOf(Domain.identifier(nested.content)))
                                } else collect(nested)
                            }
                            is JsonArray -> value.forEach(::collect)
                            else -> Unit
                        }
                    }
                    files.getValue("local-state.ndjson").lines { item ->
                        check(item.keys == setOf("table", "row"))
                        val table = item.getValue("table").jsonPrimitive.content
                        val row = item.getValue("row").jsonObject
                        LocalRecoveryCapture.validateRow(table, row)
                        rows[table] = rows.getValue(table) + 1
                        // The row key is id, else mutation_id, else object_id. A plain INSERT
                        // makes a repeated key within one table throw.
                        val id = row["id"] ?: row["mutation_id"] ?: row.getValue("object_id")
                        it.execSQL("INSERT INTO rows VALUES(?,?)", arrayOf(table, id.jsonPrimitive.content))
                        val kind = mapOf("memos" to "memo", "tags" to "tag", "assets" to "asset")[table]
                        if (kind != null) {
                            it.execSQL("INSERT INTO objects VALUES(?,?)", arrayOf(kind, id.jsonPrimitive.content))
                            if (kind == "asset") {
                                val asset = strictJson(row.getValue("payload").jsonPrimitive.content).jsonObject
                                val hash = asset.getValue("sha256").jsonPrimitive.content
                                val size = recoveryInteger(asset.getValue("byteLength"))
                                check(hash.matches(Regex("[0-9a-f]{64}")) && size in 0..64 * 1024 * 1024)
                                // Two assets may share a hash only if they declare the same size.
                                // INSERT OR IGNORE then keeps one media row for it.
                                it.rawQuery("SELECT size FROM media WHERE hash=?", arrayOf(hash)).use { known ->
                                    if (known.moveToFirst()) check(known.getLong(0) == size)
                                }
                                it.execSQL("INSERT OR IGNORE INTO media(hash,size) VALUES(?,?)", arrayOf(hash, size))
                            }
                        }
                        // payload and envelope hold JSON text. An absent or JSON-null value is
                        // skipped, and the rest is parsed and scanned for references.
                        listOf("payload", "envelope").forEach { column -> row[column]?.takeUnless { value -> value is JsonNull }?.let { json -> collect(strictJson(json.jsonPrimitive.content)) } }
                    }
                    // Every table's counted rows must equal its declared count, e.g. three memos
                    // rows against "memos": 3.
                    rows.forEach { (table, count) -> check(count == recoveryInteger(declaredCounts.getValue(table))) { "LOCAL_RECOVERY_COUNTS" } }
                    // A reference is missing when no object of the same kind and id exists. Since
                    // refs ignores duplicates, two references to one absent tag count as 1.
                    it.execSQL("INSERT INTO missing SELECT kind,id FROM refs WHERE NOT EXISTS(SELECT 1 FROM objects o WHERE o.kind=refs.kind AND o.id=refs.id)")
                    // This count is taken before the missing_metadata deletions below, so those
                    // deletions do not lower it.
                    var missing = it.rawQuery("SELECT COUNT(*) FROM missing", null).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
                    val payloadFiles = mutableSetOf("local-recovery-manifest.json", "local-state.ndjson", "media.ndjson")
                    files.getValue("media.ndjson").lines { row ->
                        when (row.getValue("status").jsonPrimitive.content) {
                            "missing_metadata" -> {
                                check(row.keys == setOf("kind", "id", "status"))
                                // Each missing_metadata row must delete exactly one pending
                                // missing reference, so each one is listed once and a resolved
                                // reference cannot be listed.
                                check(it.delete("missing", "kind=? AND id=?", arrayOf(row.getValue("kind").jsonPrimitive.content, row.getValue("id").jsonPrimitive.content)) == 1)
                            }
                            "verified", "missing_or_corrupt" -> {
                                check(row.keys == setOf("sha256", "byteLength", "status"))
                                val hash = row.getValue("sha256").jsonPrimitive.content
                                val size = recoveryInteger(row.getValue("byteLength"))
                                // listed=0 means each hash can be listed only once, and its size
                                // must match the asset metadata.
                                val known = it.rawQuery("SELECT size FROM media WHERE hash=? AND listed=0", arrayOf(hash)).use { cursor -> cursor.moveToFirst() && cursor.getLong(0) == size }
                                check(known)
                                it.execSQL("UPDATE media SET listed=1 WHERE hash=?", arrayOf(hash))
                                val path = "original-bytes/sha256/$hash"
                                if (row.getValue("status").jsonPrimitive.content == "verified") {
                                    val file = files.getValue(path)
                                    check(file.length() == size && fileHash(file) == hash) { "LOCAL_RECOVERY_MEDIA_HASH" }
                                    payloadFiles += path
                                } else {
                                    // A missing_or_corrupt hash must not have bytes in the
                                    // archive. It adds 1 to missing.
                                    check(path !in files)
                                    missing += 1
                                }
                            }
                            else -> throw IllegalStateException("LOCAL_RECOVERY_MEDIA_STATUS")
                        }
                    }
                    // All missing references must have been listed and every asset hash must have
                    // appeared in media.ndjson.
                    check(
                        it.rawQuery("SELECT (SELECT COUNT(*) FROM missing)+(SELECT COUNT(*) FROM media WHERE listed=0)", null).use { cursor ->
                            cursor.moveToFirst(); cursor.getLong(0) == 0L
                        },
                    )
                    // The archive may hold only the manifest, the two NDJSON files and the
                    // verified media paths.
                    check(files.keys == payloadFiles) { "LOCAL_RECOVERY_UNDECLARED_FILE" }
                    // Example: one unresolved tag plus one missing_or_corrupt hash gives 2, so the
                    // manifest must say missingItems 2 and complete false.
                    check(recoveryInteger(manifest.getValue("missingItems")) == missing && recoveryBoolean(manifest.getValue("complete")) == (missing == 0L)) { "LOCAL_RECOVERY_FALSE_COMPLETENESS" }
                    // The commit comes right before the return.
                    it.setTransactionSuccessful(); return Verified(captureId, missing == 0L, missing)
                } finally { it.endTransaction() }
            }
        } finally { scratch.deleteRecursively() }
    }
}
