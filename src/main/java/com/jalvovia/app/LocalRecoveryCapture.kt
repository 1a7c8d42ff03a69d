/*
 * Builds a self-checking local recovery archive from the store database. capture must run once,
 * inside the caller's open transaction, streaming memos, tags, assets, revisions, queue tables and
 * observed remote context as canonical NDJSON lines into local-state.ndjson while a scratch SQLite
 * index gathers object payloads, cross-references and media hashes. finish rereads and revalidates
 * those lines against the per-table counts, reports unresolved references and unverifiable media
 * into media.ndjson, writes a manifest, zips everything uncompressed and checks the zip through
 * LocalRecoveryValidator. validateRow is the schema check used on both paths.
 */
package com.jalvovia.app

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.jalvovia.domain.ConflictOrigin
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.Memo
import com.jalvovia.domain.Tag
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Non-string integer within the JSON-safe range [0, 2^53).
fun recoveryInteger(value: JsonElement): Long {
    val primitive = value.jsonPrimitive
    // longOrNull is tested before long, so a fractional or non-numeric value fails with
    // LOCAL_RECOVERY_INTEGER instead of a parse exception; e.g. 5 passes, while "5" (quoted), -1
    // and 2^53 fail.
    check(!primitive.isString && primitive.longOrNull != null && primitive.long in 0 until 9_007_199_254_740_992) {
        "LOCAL_RECOVERY_INTEGER"
    }
    return primitive.long
}

fun recoveryBoolean(value: JsonElement): Boolean {
    val primitive = value.jsonPrimitive
    // Only a bare JSON true or false is accepted; the quoted string "true" fails like any other
    // value.
    return if (primitive.isString) error("LOCAL_RECOVERY_BOOLEAN") else primitive.booleanOrNull ?: error("LOCAL_RECOVERY_BOOLEAN")
}

/**
 * Owns directory for its lifetime: the scratch index, the NDJSON data, media.ndjson, the manifest
 * and the zip all live there, and close deletes it.
 */
internal class LocalRecoveryCapture(
    private val directory: File,
    private val store: LocalStore,
    private val identity: StoreProfiles.Identity,
) : Closeable {
    /**
     * complete is true exactly when missing is 0; missing counts unresolved references plus media
     * blobs that failed verification.
     */
    data class Result(val file: File, val complete: Boolean, val missing: Long)
    val captureId = Domain.id("snapshot")
    /**
     * Taken once at construction, so the manifest records when this capture object was created,
     * not when finish runs.
     */
    private val capturedAt = ContentTime.now().instant
    private val data = File(directory, "local-state.ndjson")
    // Rows written per table, checked again when the archive is built
    private val counts = linkedMapOf<String, Long>()
    /**
     * Set only after capture commits; finish refuses to run until then, and capture refuses a
     * second run.
     */
    private var captured = false
    /**
     * Scratch database: objects holds each memo, tag and asset payload by (kind,id), refs every
     * tag or asset id mentioned anywhere, media one size per sha256 hash.
     */
    private val index: SQLiteDatabase

    init {
        check(directory.mkdirs() || directory.isDirectory)
        index = SQLiteDatabase.openOrCreateDatabase(File(directory, "index.sqlite"), null)
        // Tables are created without IF NOT EXISTS, so the directory must not already hold an
        // index.sqlite with these tables, or construction throws.
        index.execSQL("CREATE TABLE objects(kind TEXT,id TEXT,payload TEXT,PRIMARY KEY(kind,id))")
        index.execSQL("CREATE TABLE refs(kind TEXT,id TEXT,PRIMARY KEY(kind,id))")
        index.execSQL("CREATE TABLE media(hash TEXT PRIMARY KEY,size INTEGER)")
    }

    fun capture(db: SQLiteDatabase) {
        // The caller's open transaction keeps every query below reading one consistent state of
        // the store.
        check(db.inTransaction() && !captured)
        // Index inserts commit only if every row was written and validated; on any exception they
        // roll back and captured stays false.
        index.beginTransaction()
        try {
            // outputStream truncates any earlier local-state.ndjson.
            data.outputStream().use { stream ->
                rows(db, stream, "memos", "SELECT id,payload,sequence FROM effective_memos ORDER BY id")
                rows(db, stream, "tags", "SELECT id,payload FROM effective_tags ORDER BY id")
                // Local assets come first and cloud asset records are added only for ids absent
                // locally, so each asset id appears once and the objects primary key is not
                // violated.
                rows(db, stream, "assets",
                    "SELECT id,payload FROM assets UNION ALL SELECT id,payload FROM effective_cloud_records WHERE kind='asset' AND id NOT IN (SELECT id FROM assets) ORDER BY id")
                // The LEFT JOIN keeps revisions that have no cloud record; their envelope column
                // is NULL but still present, as validateRow requires the exact column set.
                rows(db, stream, "revisions",
                    "SELECT r.id,r.object_id,r.object_type,r.payload,r.recorded_at,r.reason,c.payload AS envelope FROM effective_revisions r LEFT JOIN effective_cloud_records c ON c.kind='revision' AND c.id=r.id ORDER BY r.id")
                listOf("workspace","local_drafts","sealed_operations","receipts","sync_errors").forEach {
                    // The select list comes from columns, so the row keys always equal the set
                    // validateRow checks for these tables.
                    rows(db, stream, it, "SELECT ${columns.getValue(it).joinToString(",")} FROM $it ORDER BY 1")
                }
                // pending_conflict_receipts may not exist in the store schema, so sqlite_master is
                // checked before it is queried.
                val pendingConflicts = db.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name='pending_conflict_receipts'",
                    null,
                ).use { cursor -> cursor.moveToFirst() }
                if (pendingConflicts) {
                    rows(
                        db,
                        stream,
                        "pending_conflict_receipts",
                        "SELECT mutation_id,target_id,payload FROM pending_conflict_receipts ORDER BY mutation_id",
                    )
                } else {
                    // Still records a count, so the manifest lists the table with 0 rows.
                    counts["pending_conflict_receipts"] = 0
                }
                // The open workspace draft's memo id is added to the object ids whose remote state
                // is exported below.
                val memoId = db.rawQuery("SELECT payload FROM workspace WHERE id=1", null).use {
                    if (it.moveToFirst()) Domain.json.decodeFromString(EditorDraft.serializer(), it.getString(0)).memoId else ""
                }
                // Remote shadow rows are limited to objects with local drafts, sealed operations,
                // sync errors or the open draft; the shadow sequence joins as NULL when it has no
                // row.
                rows(db, stream, "remote_context",
                    "SELECT r.object_id,r.revision,r.payload,s.sequence,s.kind FROM effective_remote_shadow r LEFT JOIN effective_shadow_sequences s ON s.object_id=r.object_id WHERE r.object_id IN (SELECT object_id FROM local_drafts UNION SELECT object_id FROM sealed_operations UNION SELECT object_id FROM sync_errors UNION SELECT ?) ORDER BY r.object_id",
                    arrayOf(memoId))
                // The data reaches storage before the index commits and captured is set.
                stream.fd.sync()
            }
            index.setTransactionSuccessful()
        } finally {
            index.endTransaction()
        }
        captured = true
    }

    private fun rows(
        database: SQLiteDatabase,
        stream: FileOutputStream,
        table: String,
        sql: String,
        args: Array<String>? = null,
    ) {
        database.rawQuery(sql, args).use { cursor ->
            var count = 0L
            while (cursor.moveToNext()) {
                val row = buildJsonObject {
                    for (index in cursor.columnNames.indices) {
                        // NULL and INTEGER columns keep their JSON type and every other column
                        // type is read as a string, so recoveryInteger later rejects integer
                        // columns that arrive in another form.
                        when (cursor.getType(index)) {
                            Cursor.FIELD_TYPE_NULL -> put(cursor.columnNames[index], JsonNull)
                            Cursor.FIELD_TYPE_INTEGER -> put(cursor.columnNames[index], cursor.getLong(index))
                            else -> put(cursor.columnNames[index], cursor.getString(index))
                        }
                    }
                }
                // Every row is validated before it is written, so one bad row aborts the whole
                // capture inside the index transaction.
                validateRow(table, row)
                val envelope = buildJsonObject {
                    put("table", table)
                    put("row", row)
                }
                // One canonical object per line with keys table and row; finish later requires
                // exactly these two keys.
                stream.write((Domain.canonical(envelope) + "\n").toByteArray())
                ++count
                // Plain INSERT: a duplicate (kind,id) raises a constraint error and aborts the
                // capture.
                if (table in setOf("memos", "tags", "assets")) {
                    val kind = mapOf("memos" to "memo", "tags" to "tag", "assets" to "asset").getValue(table)
                    val payload = strictJson(row.getValue("payload").jsonPrimitive.content).jsonObject
                    index.execSQL("INSERT INTO objects VALUES(?,?,?)", arrayOf(kind, row.getValue("id").jsonPrimitive.content, Domain.canonical(payload)))
                    if (kind == "asset") {
                        val hash = payload.getValue("sha256").jsonPrimitive.content
                        // Each asset needs a 64-character lowercase hex sha256 and a byteLength
                        // within the checked range.
                        check(hash.matches(Regex("[0-9a-f]{64}")))
                        val size = payload.getValue("byteLength").jsonPrimitive.long
                        check(size in 0..67_108_864)
                        // A hash already seen must carry the same size; e.g. two assets sharing a
                        // hash with sizes 10 and 10 share one media row, while sizes 10 and 11
                        // fail the check.
                        index.rawQuery("SELECT size FROM media WHERE hash=?", arrayOf(hash)).use { previous ->
                            check(!previous.moveToFirst() || previous.getLong(0) == size)
                        }
                        index.execSQL("INSERT OR IGNORE INTO media VALUES(?,?)", arrayOf(hash, size))
                    }
                }
                // References are collected from the payload and envelope of every table, not only
                // the three object tables; NULL or absent columns are skipped.
                listOf("payload", "envelope").forEach { key ->
                    row[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content?.let(::strictJson)?.let(::collectRefs)
                }
            }
            counts[table] = count
        }
    }

    /**
     * Walks JSON of any depth: tagIds elements become tag refs, attachmentIds elements asset refs,
     * and a string parentId a tag ref; every other key is searched recursively, and scalars end
     * the walk.
     */
    private fun collectRefs(value: JsonElement) {
        when (value) {
            is JsonObject -> value.forEach { (key, child) ->
                if (key in setOf("tagIds", "attachmentIds") && child is JsonArray) {
                    child.forEach { element ->
                        index.execSQL(
                            "INSERT OR IGNORE INTO refs VALUES(?,?)",
                            arrayOf(if (key == "tagIds") "tag" else "asset", Domain.identifier(element.jsonPrimitive.content)),
                        )
                    }
                } else if (key == "parentId" && child is JsonPrimitive && child.isString) {
                    index.execSQL("INSERT OR IGNORE INTO refs VALUES('tag',?)", arrayOf(Domain.identifier(child.content)))
                } else {
                    collectRefs(child)
                }
            }
            is JsonArray -> value.forEach(::collectRefs)
            else -> Unit
        }
    }

    /**
     * Must follow a successful capture; the returned zip sits inside directory, so it has to be
     * copied or consumed before close deletes it.
     */
    fun finish(): Result {
        check(captured) { "LOCAL_CAPTURE_INCOMPLETE" }
        // Starts every captured table at 0; a line naming a table that is not in counts makes
        // getValue throw.
        val actual = counts.keys.associateWith { 0L }.toMutableMap()
        data.useLines { lines ->
            lines.forEach { line ->
                val item = strictJson(line).jsonObject
                // Rereads the written file instead of trusting the in-memory counts, revalidating
                // each row's shape.
                check(item.keys == setOf("table", "row"))
                val table = item.getValue("table").jsonPrimitive.content
                validateRow(table, item.getValue("row").jsonObject)
                actual[table] = actual.getValue(table) + 1
            }
        }
        // Per-table line counts must match what capture recorded; e.g. a truncated file leaves a
        // smaller count and fails.
        check(actual == counts) { "LOCAL_RECOVERY_COUNTS" }
        val zip = File(directory, "local-recovery.zip")
        var missing = 0L
        zip.outputStream().use { output ->
            ZipOutputStream(output).use { zipped ->
                zipped.addEntry("local-state.ndjson", data)
                // media.ndjson first lists references with no captured object, then one
                // verification line per distinct media hash.
                val references = File(directory, "media.ndjson")
                references.outputStream().use { metadata ->
                    index.rawQuery(
                        """
                            SELECT kind,id FROM refs
                            WHERE NOT EXISTS(SELECT 1 FROM objects o WHERE o.kind=refs.kind AND o.id=refs.id)
                            ORDER BY kind,id
                        """.trimIndent(),
                        null,
                    ).use { refs ->
                        while (refs.moveToNext()) {
                            // Each dangling reference counts once toward missing.
                            ++missing
                            metadata.report(buildJsonObject {
                                put("kind", refs.getString(0))
                                put("id", refs.getString(1))
                                put("status", "missing_metadata")
                            })
                        }
                    }
                    index.rawQuery("SELECT hash,size FROM media ORDER BY hash", null).use { media ->
                        while (media.moveToNext()) {
                            val hash = media.getString(0)
                            val expectedSize = media.getLong(1)
                            val source = File(store.attachmentDirectory, hash)
                            // Verified only if the attachment file exists, has the recorded size
                            // and fileHash equals the recorded hash; otherwise it counts as
                            // missing and stays out of the zip, but is still reported.
                            val verified = source.isFile && source.length() == expectedSize && fileHash(source) == hash
                            if (verified) {
                                // Passing hash and size makes addEntry recheck the bytes actually
                                // written, catching a file that changes after verification.
                                zipped.addEntry("original-bytes/sha256/$hash", source, hash, expectedSize)
                            } else ++missing
                            metadata.report(buildJsonObject {
                                put("sha256", hash)
                                put("byteLength", expectedSize)
                                put("status", if (verified) "verified" else "missing_or_corrupt")
                            })
                        }
                    }
                    // Synced here; the stream closes at the end of this block, before the file is
                    // added to the zip.
                    metadata.fd.sync()
                }
                zipped.addEntry("media.ndjson", references)
                val manifest = buildJsonObject {
                    put("format", "jalvovia-local-recovery/1")
                    put("profileId", identity.id)
                    put("retainedGeneration", identity.generation)
                    put("captureId", captureId)
                    put("capturedAt", capturedAt)
                    put("scope", "committed-local-state-and-observed-context-for-inspection-only")
                    put("queueReplayAllowed", false)
                    put("containsAuthentication", false)
                    // E.g. one dangling tag reference plus one corrupt blob gives missingItems 2
                    // and complete false.
                    put("complete", missing == 0L)
                    put("missingItems", missing)
                    put("counts", buildJsonObject { counts.forEach { (key, value) -> put(key, value) } })
                    put("files", buildJsonArray {
                        // File entries cover only the data and the media listing; the manifest
                        // does not describe itself.
                        listOf(data, references).forEach { file ->
                            add(buildJsonObject {
                                put("path", file.name)
                                put("byteLength", file.length())
                                put("sha256", fileHash(file))
                            })
                        }
                    })
                }
                val manifestFile = File(directory, "local-recovery-manifest.json")
                manifestFile.writeText(Domain.canonical(manifest), Charsets.UTF_8)
                zipped.addEntry(manifestFile.name, manifestFile)
                // finish writes the zip central directory, so the sync covers the whole archive
                // before it is reopened.
                zipped.finish()
                output.fd.sync()
            }
        }
        // The archive is reopened and checked separately; its reported completeness, missing count
        // and capture id must agree with what was written, or check throws.
        val restored = LocalRecoveryValidator.validate(zip, File(directory, "verification"))
        check(restored.complete == (missing == 0L) && restored.missing == missing && restored.captureId == captureId)
        return Result(zip, missing == 0L, missing)
    }

    // Stored (uncompressed) entry; when an expected hash is given, the bytes written must still match it
    private fun ZipOutputStream.addEntry(name: String, file: File, expectedHash: String? = null, expectedSize: Long? = null) {
        // STORED entries need size, compressed size and CRC before putNextEntry, so the file is
        // read once for the CRC32 and again for writing.
        val checksum = CRC32()
        file.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) { val read = input.read(buffer); if (read < 0) break; checksum.update(buffer, 0, read) } }
        val zipEntry = ZipEntry(name).apply { method = ZipEntry.STORED; size = file.length(); compressedSize = file.length(); crc = checksum.value }
        putNextEntry(zipEntry)
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        // ZipOutputStream checks the written size and CRC of a STORED entry by closeEntry, so a
        // file that changed between the two reads fails there.
        file.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) { val read = input.read(buffer); if (read < 0) break; write(buffer, 0, read); digest.update(buffer, 0, read); size += read } }
        closeEntry()
        // Only media entries pass expectedHash; the SHA-256 of the streamed bytes and their count
        // must match, or LOCAL_MEDIA_CHANGED_DURING_EXPORT is raised.
        if (expectedHash != null) check(digest.digest().joinToString("") { byte -> "%02x".format(byte) } == expectedHash && size == expectedSize) { "LOCAL_MEDIA_CHANGED_DURING_EXPORT" }
    }

    private fun FileOutputStream.report(line: JsonObject) { write((Domain.canonical(line) + "\n").toByteArray()) }

    /**
     * Deletes the whole directory, including the zip returned by finish.
     */
    override fun close() {
        index.close()
        directory.deleteRecursively()
    }

    companion object {
        /**
         * Exact column set per exported table; toSet keeps the split order, which capture also
         * uses as its SELECT list.
         */
        internal val columns: Map<String, Set<String>> = mapOf(
            "memos" to "id payload sequence",
            "tags" to "id payload",
            "assets" to "id payload",
            "revisions" to "id object_id object_type payload recorded_at reason envelope",
            "workspace" to "id payload",
            "local_drafts" to "object_id object_type base_revision payload local_sequence",
            "sealed_operations" to "mutation_id object_id fingerprint envelope",
            "receipts" to "mutation_id payload",
            "pending_conflict_receipts" to "mutation_id target_id payload",
            "sync_errors" to "object_id code generation",
            "remote_context" to "object_id revision payload sequence kind",
        ).mapValues { it.value.split(' ').toSet() }

        internal fun validateRow(table: String, row: JsonObject) {
            // Keys must equal the table's set exactly, neither more nor fewer; a table with no
            // entry in columns always fails.
            check(row.keys == columns[table]) { "LOCAL_RECOVERY_SCHEMA" }
            // The result is discarded; any exception Domain.canonical raises rejects the row.
            Domain.canonical(row)
            // These integer columns may be NULL; when present they must pass recoveryInteger.
            listOf("sequence", "local_sequence", "generation").forEach { column ->
                row[column]?.takeUnless { it is JsonNull }?.let { recoveryInteger(it) }
            }
            // The workspace row must have integer id 1; in other tables every id-like column
            // present must be a string accepted by Domain.identifier.
            if (table == "workspace") check(recoveryInteger(row.getValue("id")) == 1L)
            else listOf("id", "object_id", "mutation_id", "target_id").forEach { column ->
                row[column]?.let {
                    check(it.jsonPrimitive.isString)
                    Domain.identifier(it.jsonPrimitive.content)
                }
            }
            // Memos, tags, revisions, drafts and remote context are decoded as Memo when the
            // payload has memoId and as Tag otherwise, so their payloads must fit one of those two
            // shapes.
            when (table) {
                "memos", "tags", "revisions", "local_drafts", "remote_context" -> validateRowPayload(row).let { payload ->
                    if (payload.containsKey("memoId")) Domain.json.decodeFromJsonElement(Memo.serializer(), payload)
                    else Domain.json.decodeFromJsonElement(Tag.serializer(), payload)
                }
                "workspace" -> {
                    val draft = Domain.json.decodeFromJsonElement(EditorDraft.serializer(), validateRowPayload(row))
                    Domain.identifier(draft.memoId)
                    Domain.scalarLength(draft.text)
                    draft.editedTime.validate()
                    // Draft bounds: non-negative sequence, at most 50 tag ids and 20 attachment
                    // ids.
                    check(draft.sequence >= 0 && draft.tagIds.size <= 50 && draft.attachmentIds.size <= 20)
                    (draft.tagIds + draft.attachmentIds).forEach(Domain::identifier)
                }
                "sealed_operations" -> {
                    val envelope = validateRowPayload(row, "envelope")
                    // The envelope must have exactly these nine keys, and its mutation and object
                    // ids must equal the row's columns.
                    check(envelope.keys == setOf("vaultId", "mutationId", "objectType", "objectId", "action", "baseRevision", "payload", "deviceId", "localSequence")) { "LOCAL_RECOVERY_ENVELOPE" }
                    check(envelope.getValue("mutationId") == row.getValue("mutation_id") && envelope.getValue("objectId") == row.getValue("object_id"))
                    listOf("vaultId", "mutationId", "objectId", "deviceId").forEach { Domain.identifier(envelope.getValue(it).jsonPrimitive.content) }
                    check(recoveryInteger(envelope.getValue("localSequence")) > 0)
                    val type = envelope.getValue("objectType").jsonPrimitive.content
                    check(type in setOf("memo", "tag"))
                    val action = envelope.getValue("action").jsonPrimitive.content
                    // Memos allow create, replace, delete and restore; tags only create and
                    // replace.
                    check(action in if (type == "memo") setOf("create", "replace", "delete", "restore") else setOf("create", "replace"))
                    val base = envelope.getValue("baseRevision")
                    if (base != JsonNull) {
                        check(base.jsonPrimitive.isString)
                        Domain.identifier(base.jsonPrimitive.content)
                    }
                    // baseRevision is null exactly for create; e.g. a replace with a null base or
                    // a create with a base fails.
                    check((action == "create") == (base == JsonNull))
                    // The stored fingerprint must match one recomputed over the domain-tagged
                    // envelope, so an envelope differing from the fingerprinted one is rejected.
                    val fingerprint = Domain.fingerprint(buildJsonObject {
                        put("domain", "jalvovia.operation.v1")
                        put("envelope", envelope)
                    })
                    check(row.getValue("fingerprint").jsonPrimitive.content == fingerprint) { "LOCAL_RECOVERY_FINGERPRINT" }
                    val allowed = if (type == "memo") setOf("text", "tagIds", "attachmentIds", "createdTime", "modifiedTime", "deletedAt", "conflictOrigin")
                    else setOf("name", "parentId", "createdTime", "modifiedTime", "archivedAt")
                    val payload = envelope.getValue("payload").jsonObject
                    // Every payload key must be allowed and every allowed key except
                    // conflictOrigin present; e.g. a tag payload without archivedAt fails even
                    // though its value may be null.
                    check(payload.keys.all { it in allowed } && payload.keys.containsAll(allowed - "conflictOrigin")) { "LOCAL_RECOVERY_ENVELOPE" }
                    if (type == "memo") {
                        check(payload.getValue("text").jsonPrimitive.isString &&
                            Domain.scalarLength(payload.getValue("text").jsonPrimitive.content) <= 30000)
                        listOf("tagIds" to 50, "attachmentIds" to 20).forEach { (key, limit) ->
                            val values = payload.getValue(key).jsonArray
                            // At most 50 tag ids or 20 attachment ids, no duplicates, each a
                            // string accepted by Domain.identifier.
                            check(values.size <= limit && values.distinct().size == values.size)
                            values.forEach { check(it.jsonPrimitive.isString); Domain.identifier(it.jsonPrimitive.content) }
                        }
                        payload["conflictOrigin"]?.let {
                            check(action == "create")
                            val origin = Domain.json.decodeFromJsonElement(ConflictOrigin.serializer(), it)
                            // conflictOrigin is valid only on create, must be a local_capture and
                            // must name a memo other than the one being created.
                            check(origin.kind == "local_capture" && origin.sourceMemoId != envelope.getValue("objectId").jsonPrimitive.content)
                        }
                    } else {
                        check(payload.getValue("name").jsonPrimitive.isString)
                        // The return value is discarded; an exception from it rejects the row.
                        Domain.normalizeTagName(payload.getValue("name").jsonPrimitive.content)
                        payload["parentId"]?.takeUnless { it is JsonNull }?.let {
                            check(it.jsonPrimitive.isString)
                            Domain.identifier(it.jsonPrimitive.content)
                        }
                    }
                    listOf("createdTime", "modifiedTime").forEach {
                        Domain.json.decodeFromJsonElement(ContentTime.serializer(), payload.getValue(it)).validate()
                    }
                    // The deletion or archive time may be null; otherwise it is validated like the
                    // other times.
                    payload[if (type == "memo") "deletedAt" else "archivedAt"]?.takeUnless { it is JsonNull }?.let {
                        Domain.json.decodeFromJsonElement(ContentTime.serializer(), it).validate()
                    }
                }
                "sync_errors" -> {
                    Domain.identifier(row.getValue("object_id").jsonPrimitive.content)
                    // generation must also read as a long of at least 0; recoveryInteger has
                    // already checked it above.
                    check(row.getValue("generation").jsonPrimitive.long >= 0)
                }
                "receipts", "pending_conflict_receipts" -> {
                    val payload = validateRowPayload(row)
                    // Receipt payload keys are limited to this set; only mutationId is required,
                    // and it must match the row.
                    check(payload.keys.all { it in setOf("mutationId", "fingerprint", "status", "code", "current", "changeSequence", "sourceCurrent", "sourceSequence", "acceptedAt", "message") }) { "LOCAL_RECOVERY_RECEIPT" }
                    check(payload.getValue("mutationId") == row.getValue("mutation_id"))
                }
                "assets" -> validateRowPayload(row).keys.forEach { check(it in setOf("assetId", "sha256", "mediaType", "byteLength", "fileName", "byteState")) { "LOCAL_RECOVERY_ASSET" } }
            }
        }

        /**
         * The column must hold a string that strictJson parses to a JSON object.
         */
        private fun validateRowPayload(row: JsonObject, column: String = "payload"): JsonObject {
            check(row.getValue(column).jsonPrimitive.isString)
            return strictJson(row.getValue(column).jsonPrimitive.content).jsonObject
        }
    }
}
