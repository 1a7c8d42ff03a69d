/*
 * Builds a portable zip export from the local store. snapshot copies memos, tags, revisions and
 * asset metadata into a staging ArchiveStage while holding the store lock and a transaction on
 * each database. export then validates the staged graph and marks missing references and
 * attachment bytes. It writes each member to a temporary file while measuring size, SHA-256 and
 * CRC32, adds a manifest that lists those members, and packs everything as uncompressed zip
 * entries. The staging directory is removed in a finally block, and the output zip is deleted if
 * any step throws.
 */
package com.jalvovia.app

import android.content.Context
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.SCHEMA_VERSION
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * snapshot synchronizes on store, so two exports from one instance capture one after the other.
 */
class ArchiveExporter(private val context: Context, private val store: LocalStore) {
    /**
     * complete is true only when missing_actual had no rows; missing is that row count.
     */
    data class Export(val file: File, val complete: Boolean, val missing: Int)

    /**
     * Describes one archive member with its file, byte length, lowercase hex SHA-256 and CRC32,
     * which STORED zip entries need before their data is written.
     */
    private data class Content(val file: File, val size: Long, val hash: String, val crc: Long)

    /**
     * Returns the vault id. Every read happens inside one local transaction, and the stage
     * transaction commits only if every record was staged.
     */
    private fun snapshot(stage: ArchiveStage, recovery: LocalRecoveryCapture?): String {
        synchronized(store) {
        val local = store.readableDatabase
        local.beginTransactionNonExclusive()
        stage.db.beginTransaction()
        try {
            // The recovery capture runs inside the same local transaction, before any rows are
            // read.
            recovery?.capture(local)
            val reader = ArchiveReader(context)
            listOf("memos" to "memo", "tags" to "tag").forEach { (table, kind) ->
                local.rawQuery("SELECT payload FROM effective_$table ORDER BY id", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        reader.stageRecord(stage, kind, Json.parseToJsonElement(cursor.getString(0)))
                    }
                }
            }
            // A revision that has a cloud record uses that payload as is; otherwise a record is
            // built from the local columns.
            local.rawQuery(
                "SELECT r.id,r.object_id,r.object_type,r.payload,r.recorded_at,r.reason,c.payload FROM effective_revisions r LEFT JOIN effective_cloud_records c ON c.id=r.id AND c.kind='revision' ORDER BY r.id",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val record = if (!cursor.isNull(6)) Json.parseToJsonElement(cursor.getString(6)).jsonObject else buildJsonObject {
                        put("revisionId", cursor.getString(0))
                        put("objectId", cursor.getString(1))
                        put("objectType", cursor.getString(2))
                        put("completeState", Json.parseToJsonElement(cursor.getString(3)))
                        put("parentRevision", JsonNull)
                        // recorded_at is wrapped as a ContentTime with a fixed "+00:00" offset.
                        put("recordedTime", Domain.json.encodeToJsonElement(ContentTime(cursor.getString(4), "+00:00")))
                        put("reason", cursor.getString(5))
                    }
                    reader.stageRecord(stage, "revision", record)
                }
            }
            // Cloud asset records are included only for ids that have no local assets row, so the
            // local payload is used when both exist.
            local.rawQuery("SELECT payload FROM assets UNION ALL SELECT payload FROM effective_cloud_records WHERE kind='asset' AND id NOT IN (SELECT id FROM assets)", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val original = Json.parseToJsonElement(cursor.getString(0)).jsonObject
                    // Drops byteState and sets fileName, falling back to assetId when fileName is
                    // absent or null, e.g. {"assetId":"a1","fileName":null} becomes
                    // {"assetId":"a1","fileName":"a1"}.
                    val payload = original.filterKeys { it != "byteState" } + ("fileName" to JsonPrimitive(original["fileName"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: original.getValue("assetId").jsonPrimitive.content))
                    reader.stageRecord(stage, "asset", JsonObject(payload))
                }
            }
            // Takes the text after the last '|', e.g. "x|v9" gives "v9"; a value with no '|' is
            // returned whole, and with no checkpoint row the result is "local_android".
            val vaultId = local.rawQuery("SELECT value FROM checkpoint WHERE key='vault'", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0).substringAfterLast('|') else "local_android"
            }
            // If anything throws before this point, the endTransaction calls below roll back both
            // transactions.
            stage.db.setTransactionSuccessful()
            local.setTransactionSuccessful()
            return vaultId
        } finally {
            stage.db.endTransaction()
            local.endTransaction()
        }
        }
    }

    /**
     * afterCapture runs after snapshot returns, which is after the store lock has been released.
     */
    internal fun export(recovery: LocalRecoveryCapture? = null, afterCapture: () -> Unit = {}): Export {
        val root = File(context.cacheDir, "exports").apply { check(mkdirs() || isDirectory) }
        // mkdir must create a new directory; if that path already exists, check throws.
        val work = File(root, Domain.id("staging")).apply { check(mkdir()) }
        val output = File(root, "jalvovia-${Domain.id("snapshot")}.zip")
        try {
        ArchiveStage(File(work, "records.sqlite")).use { stage ->
            val vaultId = snapshot(stage, recovery)
            afterCapture()
            // Counts are read before the missing-record marking below.
            val counts = stage.counts()
            // Sorted by archive path, so the manifest file list and the zip entry order are both
            // lexicographic.
            val contents = sortedMapOf<String, Content>()
            var sequence = 0
            // Streams the pieces written by write into a new temporary file, enforcing maximum as
            // a running byte total across the whole member.
            fun emit(name: String, maximum: Long = ArchiveLimits.FILE, write: ((String) -> Unit) -> Unit) {
                archivePath(name)
                val temporary = File(work, "content-${sequence++}")
                var size = 0L
                val digest = MessageDigest.getInstance("SHA-256")
                val checksum = CRC32()
                FileOutputStream(temporary).use { fileOutput ->
                    write { piece ->
                        val bytes = piece.toByteArray(Charsets.UTF_8)
                        size += bytes.size
                        archiveCheck(size <= maximum, "archive_limit_exceeded")
                        fileOutput.write(bytes)
                        digest.update(bytes)
                        checksum.update(bytes)
                    }
                    // Syncs the file to disk before it is closed and later copied into the zip.
                    fileOutput.fd.sync()
                }
                // Writing the same name again replaces the earlier entry in the map.
                contents[name] = Content(temporary, size, digest.digest().joinToString("") { "%02x".format(it) }, checksum.value)
                // Checked after insertion, so the count includes this member.
                archiveCheck(contents.size <= ArchiveLimits.FILES, "archive_limit_exceeded")
            }

            stage.db.beginTransaction()
            try {
                ArchiveReader(context).validateGraph(stage) {}
                // Each reference whose kind and id match no staged record is recorded as missing.
                stage.db.rawQuery("SELECT x.kind,x.id FROM refs x LEFT JOIN records r ON r.kind=x.kind AND r.id=x.id WHERE r.id IS NULL", null).use { cursor -> while (cursor.moveToNext()) stage.missing(cursor.getString(0), cursor.getString(1)) }
                stage.db.setTransactionSuccessful()
            } finally {
                stage.db.endTransaction()
            }

            // Rows with the same hash but different sizes abort the export. The attachment file is
            // named by its hash, and if it exists it is rehashed and must match both size and
            // hash. A hash with no file is simply not added to contents.
            stage.db.rawQuery("SELECT hash,MIN(size),MAX(size) FROM assets GROUP BY hash", null).use { cursor -> while (cursor.moveToNext()) {
                archiveCheck(cursor.getLong(1) == cursor.getLong(2), "asset_metadata_mismatch")
                val hash = cursor.getString(0); val file = File(store.attachmentDirectory, hash)
                if (file.isFile) { val actual = contentOf(file); archiveCheck(actual.size == cursor.getLong(1), "asset_size_mismatch"); archiveCheck(actual.hash == hash, "asset_hash_mismatch"); contents["attachments/sha256/$hash"] = actual }
            } }
            stage.db.beginTransaction()
            try {
                // Every asset whose bytes were not added above is marked missing with reason
                // bytes_missing.
                stage.db.rawQuery("SELECT id,hash FROM assets", null).use { cursor -> while (cursor.moveToNext()) {
                    val path = "attachments/sha256/${cursor.getString(1)}"
                    if (path !in contents) stage.missing("asset", cursor.getString(0), "bytes_missing", path)
                } }
                stage.db.setTransactionSuccessful()
            } finally {
                stage.db.endTransaction()
            }

            // Array kinds are joined as "[a,b]", and line kinds as "a\nb\n" with one payload per
            // line.
            listOf(Triple("data/memos.ndjson", "memo", false), Triple("data/tags.json", "tag", true), Triple("data/revisions.ndjson", "revision", false), Triple("data/assets.json", "asset", true)).forEach { (name, kind, array) ->
                emit(name) { write ->
                    if (array) write("[")
                    var first = true
                    stage.payloads(kind) {
                        if (array && !first) write(",")
                        first = false
                        write(it)
                        if (!array) write("\n")
                    }
                    if (array) write("]")
                }
            }
            // Writes one readable markdown file per memo, named by its memoId.
            stage.each("memo") { memo -> emit("readable/memos/${memo.getValue("memoId").jsonPrimitive.content}.md") { ArchiveRendering.readable(memo, it) } }
            // The viewer gets its own size limit, ArchiveLimits.VIEWER, instead of the default
            // FILE limit.
            emit("viewer/index.html", ArchiveLimits.VIEWER) { ArchiveRendering.viewer(context, stage, it) }

            // Read only after every missing mark has been made, so the count covers the graph,
            // reference and bytes checks.
            val missingCount = stage.db.rawQuery("SELECT COUNT(*) FROM missing_actual", null).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
            val complete = missingCount == 0
            val manifest = buildJsonObject {
                put("format", "jalvovia-portable/1")
                put("schemaVersion", SCHEMA_VERSION)
                put("vaultId", vaultId)
                // Uses the recovery capture id when one is given; otherwise a new id is generated.
                put("snapshotId", recovery?.captureId ?: Domain.id("local_snapshot"))
                put("generatedAt", ContentTime.now().instant)
                put("scope", "provided-snapshot")
                put("historyScope", "all-supplied-retained-revisions")
                put("counts", counts)
                put("expectedCounts", counts)
                put("complete", complete)
            }
            // The final manifest is generated last and contains ordered file inventory plus hashes.
            emit("manifest.json") { write ->
                write("{")
                ((manifest.keys + setOf("files", "missing")).sorted()).forEachIndexed { index, key ->
                    if (index > 0) write(",")
                    // Keys, including files and missing, are written in sorted order, so the
                    // manifest's top-level keys are sorted.
                    write("\"$key\":")
                    when (key) {
                        "files" -> {
                            write("[")
                            // manifest.json does not appear in this list, because emit adds it to
                            // contents only after this write finishes.
                            contents.entries.forEachIndexed { fileIndex, (name, content) ->
                                if (fileIndex > 0) write(",")
                                write(Domain.canonical(buildJsonObject { put("path", name); put("byteLength", content.size); put("sha256", content.hash) }))
                            }
                            write("]")
                        }
                        "missing" -> {
                            write("[")
                            // Missing entries are sorted by their payload text.
                            stage.db.rawQuery("SELECT payload FROM missing_actual ORDER BY payload", null).use { cursor ->
                                var first = true
                                while (cursor.moveToNext()) { if (!first) write(","); first = false; write(cursor.getString(0)) }
                            }
                            write("]")
                        }
                        else -> write(Domain.canonical(manifest.getValue(key)))
                    }
                }
                write("}")
            }

            // Sums the uncompressed bytes of every member, including the manifest.
            val payload = contents.values.sumOf { it.size }
            archiveCheck(payload <= ArchiveLimits.EXPANDED, "archive_limit_exceeded")
            // Estimates the zip size as 76 bytes of headers per entry, plus its data, plus its
            // name twice, plus 22 bytes for the end record; one 10-byte entry named "a" gives
            // 76+10+2+22 = 110.
            val structure = contents.entries.sumOf { 76L + it.value.size + it.key.toByteArray(Charsets.UTF_8).size * 2L } + 22L
            archiveCheck(structure <= ArchiveLimits.ZIP, "archive_limit_exceeded")
            FileOutputStream(output).use { fileOutput ->
                ZipOutputStream(fileOutput).use { zip ->
                    contents.forEach { (name, content) ->
                        // Entries are stored uncompressed with a fixed 1980-01-01T00:00:00Z timestamp.
                        zip.putNextEntry(ZipEntry(name).apply { method = ZipEntry.STORED; size = content.size; compressedSize = content.size; crc = content.crc; time = 315532800000L })
                        // Attachment entries are copied straight from the attachment directory;
                        // the other entries come from the staging files.
                        content.file.inputStream().use { it.copyTo(zip, 65536) }
                        zip.closeEntry()
                    }
                    // finish writes the central directory before sync, so the synced file is a
                    // complete zip.
                    zip.finish()
                    fileOutput.fd.sync()
                }
            }
            // The real file length is checked against the same limit as the estimate.
            archiveCheck(output.length() <= ArchiveLimits.ZIP, "archive_limit_exceeded")
            return Export(output, complete, missingCount)
        }
        } catch (exception: Throwable) {
            // Removes a partial or oversized zip before rethrowing.
            output.delete()
            throw exception
        } finally {
            work.deleteRecursively()
        }
    }

    /**
     * Hashes the file in 64 KiB chunks and stops once it passes the FILE limit; the returned
     * Content points at this file itself.
     */
    private fun contentOf(file: File): Content {
        val digest = MessageDigest.getInstance("SHA-256")
        val checksum = CRC32()
        var size = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                size += read
                archiveCheck(size <= ArchiveLimits.FILE, "archive_limit_exceeded")
                digest.update(buffer, 0, read)
                checksum.update(buffer, 0, read)
            }
        }
        return Content(file, size, digest.digest().joinToString("") { "%02x".format(it) }, checksum.value)
    }
}
