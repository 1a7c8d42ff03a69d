/*
 * Holds cloud-sync state in the LocalStore database. It stages a bounded snapshot page by page,
 * activates it and garbage-collects old generations, applies snapshot and change-feed records,
 * seals local drafts into outbound operations and settles server receipts. Every public method
 * runs inside read, which holds the store's monitor, or write, which also wraps the block in one
 * transaction that commits only when the block returns. Incoming state flows from applyRecord to
 * shadow to adopt. Snapshots move through beginSnapshot, updateSnapshotDescriptor,
 * stageSnapshotPage until downloaded, validateSnapshot and activateSnapshot; outbound work goes
 * through seal or sealBatch, then acknowledge.
 */
package com.jalvovia.app

import android.database.sqlite.SQLiteDatabase
import com.jalvovia.domain.Attachment
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.Memo
import com.jalvovia.domain.Tag
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Constructing an instance runs the schema setup in init, so the staging tables and columns exist
 * before any other method uses them.
 */
class SyncStore(private val store: LocalStore) {
    init { write { db ->
        db.execSQL("CREATE TABLE IF NOT EXISTS snapshot_stage(singleton INTEGER PRIMARY KEY CHECK(singleton=1),descriptor TEXT NOT NULL,next_cursor TEXT,downloaded INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS pending_conflict_receipts(mutation_id TEXT PRIMARY KEY,target_id TEXT NOT NULL,payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS snapshot_stage_counts(kind TEXT PRIMARY KEY,total INTEGER NOT NULL)")
        val snapshotColumns = db.rawQuery("PRAGMA table_info(snapshot_stage)", null).use { cursor ->
            val names = mutableSetOf<String>()
            while (cursor.moveToNext()) names.add(cursor.getString(1))
            names
        }
        if ("validated_version" !in snapshotColumns) db.execSQL("ALTER TABLE snapshot_stage ADD COLUMN validated_version INTEGER")
        if ("total_bytes" !in snapshotColumns) db.execSQL("ALTER TABLE snapshot_stage ADD COLUMN total_bytes INTEGER NOT NULL DEFAULT 0")
    } }
    /**
     * Reads without a transaction but under the same store monitor as write, so a read from this
     * class waits until any write block in progress has ended.
     */
    private fun <T> read(block: (SQLiteDatabase) -> T): T {
        synchronized(store) {
            return block(store.readableDatabase)
        }
    }

    /**
     * setTransactionSuccessful is reached only after block returns. Any exception, including a
     * failed require or check, therefore makes endTransaction roll back every statement of the
     * block. A return from inside the try still passes through the finally.
     */
    private fun <T> write(block: (SQLiteDatabase) -> T): T {
        synchronized(store) {
            val db = store.writableDatabase
            db.beginTransactionNonExclusive()
            try {
                val result = block(db)
                db.setTransactionSuccessful()
                return result
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns column 0 of the first row as a string, or null when the query yields no rows;
     * callers treat a null from SUM or MAX as zero.
     */
    private fun value(db: SQLiteDatabase, sql: String, vararg args: String): String? {
        db.rawQuery(sql, args).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * Reads a payload by id, redirecting memos, tags, cloud_records and revisions to their
     * effective_ views; any other table name is queried as given. The stored text is parsed as a
     * JSON object.
     */
    private fun obj(db: SQLiteDatabase, table: String, id: String): JsonObject? {
        val effectiveTable = when (table) { "memos", "tags", "cloud_records", "revisions" -> "effective_$table"; else -> table }
        return value(db, "SELECT payload FROM $effectiveTable WHERE id=?", id)?.let {
            Json.parseToJsonElement(it).jsonObject
        }
    }

    private fun checkpoint(db: SQLiteDatabase, key: String, value: String) {
        db.execSQL("INSERT OR REPLACE INTO checkpoint VALUES(?,?)", arrayOf(key, value))
    }

    fun checkpoint(key: String): String? = read { db ->
        value(db, "SELECT value FROM checkpoint WHERE key=?", key)
    }

    /**
     * Ties this local library to one cloud origin and vault, stored as origin|vaultId. A store
     * marked restored-local-only refuses any binding. A first bind stores the pair, an identical
     * rebind rewrites it unchanged, and a different pair fails. beginSnapshot later compares only
     * the text after the last '|' with the snapshot's vaultId.
     */
    fun bind(session: CloudSession) { write { db ->
        check(value(db, "SELECT value FROM checkpoint WHERE key='restored-local-only'") == null) {
            "RESTORE_LOCAL_ONLY"
        }
        val binding = "${session.origin}|${session.identity.vaultId}"
        val existing = value(db, "SELECT value FROM checkpoint WHERE key='vault'")
        require(existing == null || existing == binding) {
            "DIFFERENT_VAULT_REQUIRES_SEPARATE_LOCAL_LIBRARY"
        }
        checkpoint(db, "vault", binding)
    } }

    /**
     * UNION removes duplicates, so repeated codes appear once and any number of parked conflict
     * receipts adds a single pending_local_conflict entry; at most 32 strings are returned.
     */
    fun errors(): List<String> = read { db ->
        db.rawQuery("SELECT code FROM sync_errors UNION SELECT 'pending_local_conflict' FROM pending_conflict_receipts LIMIT 32", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
    }

    /**
     * COUNT(*) always yields one row, so the non-null assertion holds.
     */
    fun dirtyCount(): Int = read { db ->
        value(db, "SELECT COUNT(*) FROM local_drafts")!!.toInt()
    }

    /**
     * The sequence recorded for an object's remote shadow, or -1 when there is none, so any
     * incoming sequence of 0 or more counts as newer.
     */
    private fun sequence(db: SQLiteDatabase, id: String): Long =
        value(db, "SELECT sequence FROM effective_shadow_sequences WHERE object_id=?", id)?.toLong() ?: -1

    /**
     * The memo's local generation, or -1 when the memo is absent; adopt adds 0 or 1 to this value.
     */
    private fun generation(db: SQLiteDatabase, id: String): Long =
        value(db, "SELECT sequence FROM effective_memos WHERE id=?", id)?.toLong() ?: -1

    /**
     * An object is busy while it has a local draft or a sealed operation. For a busy object,
     * shadow stores remote state without adopting it, and acknowledge parks conflict receipts.
     */
    private fun busy(db: SQLiteDatabase, id: String): Boolean =
        value(db, "SELECT object_id FROM local_drafts WHERE object_id=?", id) != null ||
            value(db, "SELECT object_id FROM sealed_operations WHERE object_id=?", id) != null

    /**
     * Projects a state onto its content fields: text, tags, attachments, times and deletion for a
     * memo, or name, parent, times and archive mark for any other kind. getValue throws when a
     * field is missing. Comparing two projections therefore ignores fields such as revision.
     */
    private fun payload(kind: String, state: JsonObject): JsonObject {
        val keys = if (kind == "memo") listOf("text", "tagIds", "attachmentIds", "createdTime", "modifiedTime", "deletedAt")
        else listOf("name", "parentId", "createdTime", "modifiedTime", "archivedAt")
        return JsonObject(keys.associateWith { state.getValue(it) })
    }

    private fun workspace(db: SQLiteDatabase): EditorDraft? =
        value(db, "SELECT payload FROM workspace WHERE id=1")
            ?.let { Domain.json.decodeFromString<EditorDraft>(it) }

    private fun saveWorkspace(db: SQLiteDatabase, draft: EditorDraft) {
        db.execSQL(
            "INSERT OR REPLACE INTO workspace VALUES(1,?)",
            arrayOf(Domain.json.encodeToString(draft)),
        )
    }

    /**
     * Makes remote state the local copy. Memos are skipped when the stored payload is equal;
     * otherwise the generation rises by 1 only when the content fields differ. For example, stored
     * generation 4 stays 4 when only the revision changed and becomes 5 when the text changed.
     * With no stored memo, -1 + 1 gives 0. An open editor draft on the same memo is then
     * overwritten.
     */
    private fun adopt(db: SQLiteDatabase, kind: String, state: JsonObject) {
        val id = state.string(if (kind == "memo") "memoId" else "tagId")
        if (kind == "tag") {
            // The tag is decoded only so that invalid input throws before the row is replaced.
            Domain.json.decodeFromJsonElement<Tag>(state)
            db.execSQL("INSERT OR REPLACE INTO tags VALUES(?,?)", arrayOf(id, state.toString()))
            return
        }

        // Decoding before any write makes invalid memo JSON throw and roll back the transaction.
        val memo = Domain.json.decodeFromJsonElement<Memo>(state)
        val current = obj(db, "memos", id)
        if (current != state) {
            val generation = generation(db, id) +
                if (current != null && payload(kind, current) == payload(kind, state)) 0 else 1
            db.execSQL("INSERT OR REPLACE INTO memos VALUES(?,?,?)", arrayOf(id, state.toString(), generation))
            // The draft's folded flag is kept once set and is forced on for a deleted memo;
            // expectedGeneration follows the new generation.
            workspace(db)?.let { draft ->
                if (draft.memoId == id) {
                    saveWorkspace(
                        db,
                        draft.copy(
                            text = memo.text,
                            tagIds = memo.tagIds,
                            attachmentIds = memo.attachmentIds,
                            sequence = generation,
                            folded = draft.folded || memo.deletedAt != null,
                            editedTime = memo.modifiedTime,
                            expectedGeneration = generation,
                            baseRevision = memo.revision,
                            conflictOrigin = memo.conflictOrigin,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Records remote state and its change sequence. Take a stored sequence of 7: an incoming 6 is
     * ignored, a 7 with a different canonical payload throws cloud_revision_changed, a 7 with the
     * same payload is rewritten, and an 8 replaces it.
     */
    private fun shadow(db: SQLiteDatabase, kind: String, state: JsonObject, seq: Long) {
        val id = state.string(if (kind == "memo") "memoId" else "tagId")
        val current = sequence(db, id)
        if (seq < current) return

        if (seq == current) {
            val stored = value(db, "SELECT payload FROM effective_remote_shadow WHERE object_id=?", id)
            if (stored != null &&
                Domain.canonical(Json.parseToJsonElement(stored)) != Domain.canonical(state)
            ) {
                throw IllegalArgumentException("cloud_revision_changed")
            }
        }

        // The state is decoded only to validate it, so an invalid state throws before anything is
        // stored.
        if (kind == "memo") Domain.json.decodeFromJsonElement<Memo>(state)
        else Domain.json.decodeFromJsonElement<Tag>(state)
        db.execSQL(
            "INSERT OR REPLACE INTO remote_shadow VALUES(?,?,?)",
            arrayOf(id, state.string("revision"), state.toString()),
        )
        db.execSQL(
            "INSERT OR REPLACE INTO shadow_sequences VALUES(?,?,?)",
            arrayOf(id, seq, kind),
        )
        // A busy object keeps its local draft. acknowledge later reads the stored shadow for the
        // remote side.
        if (!busy(db, id)) adopt(db, kind, state)
    }

    /**
     * Applies one cloud record of kind memo, tag, revision or asset. A record is ignored when its
     * sequence is below the stored sequence for the same kind and id; an equal sequence is
     * processed again. Memos and tags go through shadow. Revisions and assets use INSERT OR
     * IGNORE, so the first copy stored for an id is kept. Each accepted record then upserts
     * cloud_records and its provenance, which is null when the record has none.
     */
    private fun applyRecord(db: SQLiteDatabase, record: JsonObject) {
        val kind = record.string("kind")
        val id = Domain.identifier(record.string("id"))
        val seq = record.number("sequence")
        require(seq >= 0 && kind in setOf("memo", "tag", "revision", "asset")) {
            "INVALID_REMOTE_RECORD"
        }
        val state = record.getValue("value").jsonObject
        val currentSequence = value(
            db,
            "SELECT sequence FROM effective_cloud_records WHERE kind=? AND id=?",
            kind,
            id,
        )?.toLong() ?: -1
        if (seq < currentSequence) return
        if (kind in setOf("memo", "tag")) {
            // The id inside the value must equal the record id, so a record cannot write another
            // object's rows.
            require(state.string(if (kind == "memo") "memoId" else "tagId") == id)
            shadow(db, kind, state, seq)
        } else if (kind == "revision") {
            require(state.string("revisionId") == id)
            val objectType = state.string("objectType")
            val objectId = state.string("objectId")
            val snapshot = state.getValue("completeState").jsonObject
            // The complete state is decoded as a memo or, for any other objectType, as a tag, only
            // to validate it.
            if (objectType == "memo") Domain.json.decodeFromJsonElement<Memo>(snapshot)
            else Domain.json.decodeFromJsonElement<Tag>(snapshot)
            val timeValue = state.getValue("recordedTime")
            // Only the instant is stored; historyToUpload later rebuilds a ContentTime from it
            // with a +00:00 offset.
            val recordedAt = Domain.json.decodeFromJsonElement<ContentTime>(timeValue).instant
            db.execSQL(
                "INSERT OR IGNORE INTO revisions VALUES(?,?,?,?,?,?)",
                arrayOf(
                    id,
                    objectId,
                    objectType,
                    snapshot.toString(),
                    recordedAt,
                    state.string("reason"),
                ),
            )
            // Marking the revision as uploaded keeps historyToUpload from listing it.
            db.execSQL("INSERT OR IGNORE INTO uploaded_history VALUES(?)", arrayOf(id))
        } else {
            require(state.string("assetId") == id)
            val asset = Domain.json.decodeFromJsonElement<Attachment>(state)
            // The asset must have a byte length from 1 to 26,214,400 and a sha256 of exactly 64
            // lowercase hex characters. Its id is then marked as uploaded, so assetsToUpload skips
            // it.
            require(asset.byteLength in 1..26_214_400L && asset.sha256.matches(Regex("[a-f0-9]{64}")))
            db.execSQL("INSERT OR IGNORE INTO uploaded_assets VALUES(?)", arrayOf(id))
        }
        db.execSQL("INSERT OR REPLACE INTO cloud_records VALUES(?,?,?,?)", arrayOf(kind, id, state.toString(), seq))
        db.execSQL(
            "INSERT OR REPLACE INTO cloud_record_meta VALUES(?,?,?)",
            arrayOf(kind, id, record["provenance"]?.jsonPrimitive?.content),
        )
    }

    /**
     * Builds the staged snapshot from the singleton row, or returns null when nothing is staged;
     * downloaded is stored as an integer and read as true when nonzero.
     */
    internal fun staged(db: SQLiteDatabase): BoundedSnapshot? = db.rawQuery(
        "SELECT descriptor,next_cursor,downloaded FROM snapshot_stage WHERE singleton=1", null,
    ).use { cursor ->
        if (!cursor.moveToFirst()) {
            null
        } else {
            BoundedSnapshot(
                descriptor = Json.parseToJsonElement(cursor.getString(0)).jsonObject,
                nextCursor = cursor.getString(1),
                downloaded = cursor.getInt(2) != 0,
            )
        }
    }

    fun stagedSnapshot(): BoundedSnapshot? = read(::staged)

    /**
     * Returns the number of records staged so far across all kinds; an empty counts table yields
     * no sum, which is reported as 0.
     */
    fun stagedRecordCount(): Long = read { db ->
        value(db, "SELECT SUM(total) FROM snapshot_stage_counts")?.toLong() ?: 0L
    }

    /**
     * Abandons the stage within the caller's transaction. Its id is queued in confirmed_gc so that
     * collectSnapshotGarbage later deletes its records and page cursors. Both staging tables are
     * then cleared. With nothing staged, only the deletes run.
     */
    internal fun discardSnapshot(db: SQLiteDatabase) {
        staged(db)?.let { db.execSQL("INSERT OR IGNORE INTO confirmed_gc VALUES(?)", arrayOf(it.id)) }
        db.delete("snapshot_stage_counts", null, null)
        db.delete("snapshot_stage", null, null)
    }

    fun discardSnapshot(): Unit = write(::discardSnapshot)

    /**
     * Starts staging a snapshot. Its high water must be at least the active one; the
     * confirmed_active row must exist, or the non-null assertion throws. Its vaultId must match a
     * stored vault binding when there is one. Nothing may already be staged.
     */
    fun beginSnapshot(snapshot: BoundedSnapshot) = write { db ->
        require(snapshot.highWater >= value(db, "SELECT high_water FROM confirmed_active WHERE singleton=1")!!.toLong()) {
            "snapshot_outdated"
        }
        value(db, "SELECT value FROM checkpoint WHERE key='vault'")?.let { binding ->
            require(binding.substringAfterLast('|') == snapshot.descriptor.string("vaultId")) {
                "SNAPSHOT_VAULT_MISMATCH"
            }
        }
        require(staged(db) == null) { "SNAPSHOT_ALREADY_STAGED" }
        db.execSQL(
            "INSERT INTO snapshot_stage(singleton,descriptor,next_cursor,downloaded) VALUES(1,?,NULL,0)",
            arrayOf(snapshot.descriptor.toString()),
        )
        // These zero rows must exist, because stageSnapshotPage increments them with UPDATE and
        // reads them back with a non-null assertion.
        BoundedSnapshot.kinds.forEach { db.execSQL("INSERT INTO snapshot_stage_counts VALUES(?,0)", arrayOf(it)) }
    }

    /**
     * Because && binds tighter than ||, any same-cut descriptor may replace a stage that is not
     * yet ready. Once the stage is ready, the replacement must also be ready and have equal counts
     * and changeCursor.
     */
    fun updateSnapshotDescriptor(snapshot: BoundedSnapshot) = write { db ->
        val current = checkNotNull(staged(db)) { "SNAPSHOT_NOT_STAGED" }
        require(current.sameCut(snapshot)) { "SNAPSHOT_CUT_CHANGED" }
        require(!current.ready || snapshot.ready &&
            current.counts == snapshot.counts &&
            current.changeCursor == snapshot.changeCursor) { "SNAPSHOT_CUT_CHANGED" }
        db.execSQL("UPDATE snapshot_stage SET descriptor=? WHERE singleton=1", arrayOf(snapshot.descriptor.toString()))
    }

    /**
     * Stores one downloaded page. expected must still match the stage, including its nextCursor,
     * so a page fetched for an older cursor fails instead of being stored twice. The page header
     * must repeat the snapshot id, high water and counts, and declare full-vault scope. Records go
     * into confirmed_records under the snapshot id. The stage then moves to the page's nextCursor,
     * or is marked downloaded when there is none.
     */
    fun stageSnapshotPage(expected: BoundedSnapshot, page: JsonObject, fault: (() -> Unit)? = null) = write { db ->
        val current = checkNotNull(staged(db)) { "SNAPSHOT_NOT_STAGED" }
        require(current.sameCut(expected) && current.ready && !current.downloaded &&
            current.nextCursor == expected.nextCursor) { "SNAPSHOT_STAGE_CHANGED" }
        require(
            page.getValue("snapshotId").jsonPrimitive.content == current.id &&
                page.getValue("highWaterSequence").jsonPrimitive.long == current.highWater &&
                page.getValue("counts") == current.counts && page.getValue("scope").jsonPrimitive.content == "full-vault",
        ) { "SNAPSHOT_PAGE_MISMATCH" }

        val pageRecords = page.getValue("records").jsonArray
        // A page may carry at most 100 records.
        require(pageRecords.size <= 100) { "SNAPSHOT_PAGE_TOO_LARGE" }
        // A missing or JSON-null nextCursor marks the last page.
        val nextCursor = page["nextCursor"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        // A continuing page must carry records and a cursor of 1 to 4096 characters that differs
        // from the one just used.
        if (nextCursor != null) require(
            nextCursor.isNotEmpty() && nextCursor.length <= 4096 &&
                nextCursor != current.nextCursor && pageRecords.isNotEmpty(),
        ) { "SNAPSHOT_CURSOR_LOOP" }
        // Every cursor of this snapshot is remembered, so a cursor that repeats any earlier page
        // fails, not just one that repeats the previous page. These rows are deleted along with
        // the generation by collectSnapshotGarbage.
        if (nextCursor != null) {
            require(value(
                db,
                "SELECT cursor FROM snapshot_page_cursors WHERE generation=? AND cursor=?",
                current.id,
                nextCursor,
            ) == null) { "SNAPSHOT_CURSOR_LOOP" }
            db.execSQL("INSERT INTO snapshot_page_cursors VALUES(?,?)", arrayOf(current.id, nextCursor))
        }

        // Byte usage carries across pages in total_bytes, with a limit of 536,870,912 checked
        // before and after each record. Math.addExact throws ArithmeticException instead of
        // wrapping on overflow. Any failure rolls back the whole page.
        var totalBytes = value(db, "SELECT total_bytes FROM snapshot_stage WHERE singleton=1")!!.toLong()
        require(totalBytes <= 536_870_912L) { "SNAPSHOT_STORAGE_BUDGET" }
        pageRecords.forEach { recordElement ->
            val record = recordElement.jsonObject
            val kind = record.string("kind")
            val id = Domain.identifier(record.string("id"))
            val sequence = record.number("sequence")
            // Record sequences must lie within 0..highWater of the staged cut.
            require(kind in BoundedSnapshot.kinds && sequence in 0..current.highWater) {
                "INVALID_REMOTE_RECORD"
            }
            // Duplicates are checked against every page already stored for this snapshot id, not
            // only within this page.
            require(value(
                db,
                "SELECT id FROM confirmed_records WHERE generation=? AND kind=? AND id=?",
                current.id,
                kind,
                id,
            ) == null) { "DUPLICATE_SNAPSHOT_RECORD" }

            // The normalized value is what gets checked, canonicalized and stored, and its own id
            // field must equal the record id.
            val normalized = SnapshotRecordNormalizer.normalize(kind, record.getValue("value"))
            val idName = when (kind) {
                "memo" -> "memoId"
                "tag" -> "tagId"
                "revision" -> "revisionId"
                else -> "assetId"
            }
            require(normalized.string(idName) == id) { "INVALID_REMOTE_RECORD" }
            val provenance = record["provenance"]?.jsonPrimitive?.content
            // Revisions need provenance authority or client_checkpoint, and an authority
            // revision's completeState must carry the revision id as its revision. Every other
            // kind must come without provenance.
            if (kind == "revision") {
                require(provenance in setOf("authority", "client_checkpoint")) { "INVALID_REMOTE_PROVENANCE" }
                if (provenance == "authority") require(
                    normalized.getValue("completeState").jsonObject.string("revision") == id,
                ) { "authority_revision_mismatch" }
            } else {
                require(provenance == null) { "INVALID_REMOTE_PROVENANCE" }
            }
            // The canonical text is the stored payload; the projection supplies its counted size
            // and the revision columns.
            val canonical = Domain.canonical(normalized)
            val projection = ConfirmedSchema.projections(kind, normalized)
            totalBytes = Math.addExact(totalBytes, projection.storageBytes(canonical))
            require(totalBytes <= 536_870_912L) { "SNAPSHOT_STORAGE_BUDGET" }
            db.execSQL(
                "INSERT INTO confirmed_records(generation,kind,id,payload,sequence,provenance,object_id,object_type,recorded_at,shadow_revision,revision_payload,revision_reason) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf(
                    current.id, kind, id, canonical, sequence, provenance,
                    if (kind != "revision") null else normalized.string("objectId"),
                    if (kind != "revision") null else normalized.string("objectType"),
                    if (kind != "revision") null else normalized.getValue("recordedTime").jsonObject.string("instant"),
                    projection.shadowRevision, projection.revisionPayload, projection.revisionReason,
                ),
            )
            db.execSQL("UPDATE snapshot_stage_counts SET total=total+1 WHERE kind=?", arrayOf(kind))
        }
        // After any page, each kind's running total may not exceed the descriptor count; totals
        // can stay below the count until the last page.
        BoundedSnapshot.kinds.forEach { kind ->
            val total = value(db, "SELECT total FROM snapshot_stage_counts WHERE kind=?", kind)!!.toLong()
            require(total <= current.counts.number(kind)) { "SNAPSHOT_COUNT_MISMATCH" }
        }
        // The fault hook runs after all inserts but before the stage row moves. An exception from
        // it rolls back the entire page, including its cursor and record rows.
        fault?.invoke()
        // downloaded becomes 1 only when there is no next cursor. validated_version is reset to
        // NULL, so activateSnapshot rejects the stage until it has been validated again.
        db.execSQL(
            "UPDATE snapshot_stage SET next_cursor=?,downloaded=?,validated_version=NULL,total_bytes=? WHERE singleton=1",
            arrayOf(nextCursor, if (nextCursor == null) 1 else 0, totalBytes),
        )
    }

    internal fun dataVersion(): Long = read { db ->
        value(db, "SELECT version FROM local_data_version WHERE singleton=1")!!.toLong()
    }

    /**
     * Runs SnapshotValidator over the store outside this class's read and write wrappers,
     * reporting phases and progress through the callbacks.
     */
    @Throws(SnapshotGraphException::class)
    internal fun validateSnapshot(
        onPhase: (String) -> Unit = {},
        onProgress: (Long) -> Unit = {},
    ) {
        SnapshotValidator(store).validate(onPhase, onProgress)
    }

    /**
     * Makes the downloaded and validated stage the active generation. An expired stage, checked
     * against the wall clock, fails with CloudException 410. validated_version must equal
     * local_data_version, so a version bump after validation, or a NULL from a stage that was
     * never validated, fails with snapshot_validation_stale.
     */
    fun activateSnapshot(fault: (() -> Unit)? = null) = write { db ->
        val current = checkNotNull(staged(db)) { "SNAPSHOT_NOT_STAGED" }
        require(current.ready && current.downloaded) { "SNAPSHOT_INCOMPLETE" }
        if (current.expiresAt <= System.currentTimeMillis()) throw CloudException(410, "snapshot_expired")
        // The staged snapshot must have been validated against the current local data version.
        check(value(db, "SELECT validated_version FROM snapshot_stage WHERE singleton=1")?.toLong() ==
            value(db, "SELECT version FROM local_data_version WHERE singleton=1")!!.toLong()) {
            "snapshot_validation_stale"
        }
        // Read before the update so that a replaced generation can be queued at the end; null when
        // none was active.
        val oldGeneration = value(db, "SELECT generation FROM confirmed_active WHERE singleton=1")
        // The new local sequence is one past the larger of the highest memo sequence and the
        // stored one, with MAX over no memos counted as 0. For example, a highest memo of 12 and a
        // stored 9 give 13.
        val local = maxOf(value(db, "SELECT MAX(sequence) FROM memos")?.toLong() ?: 0L,
            value(db, "SELECT local_sequence FROM confirmed_active WHERE singleton=1")!!.toLong()) + 1
        // A value at Long.MAX_VALUE wraps to a negative number when 1 is added, and this check
        // catches that case.
        check(local > 0) { "LOCAL_SEQUENCE_EXHAUSTED" }
        db.execSQL(
            "UPDATE confirmed_active SET generation=?,high_water=?,local_sequence=? WHERE singleton=1",
            arrayOf(current.id, current.highWater, local),
        )
        // Only a draft whose memo is not busy is reloaded from the memo now visible, taking its
        // generation and base revision from that row.
        workspace(db)?.takeIf { !busy(db, it.memoId) }?.let { draft ->
            obj(db, "memos", draft.memoId)?.let { remote ->
                val memo = Domain.json.decodeFromJsonElement<Memo>(remote)
                val generation = generation(db, memo.memoId)
                saveWorkspace(
                    db,
                    draft.copy(
                        text = memo.text,
                        tagIds = memo.tagIds,
                        attachmentIds = memo.attachmentIds,
                        sequence = generation,
                        folded = draft.folded || memo.deletedAt != null,
                        editedTime = memo.modifiedTime,
                        expectedGeneration = generation,
                        baseRevision = memo.revision,
                        conflictOrigin = memo.conflictOrigin,
                    ),
                )
            }
        }
        // A fault here rolls back the generation switch and the draft refresh along with the rest
        // of the transaction.
        fault?.invoke()
        checkpoint(db, "cursor", current.changeCursor)
        // Bumping the data version also makes stale any validation recorded against the old
        // version.
        db.execSQL("UPDATE local_data_version SET version=version+1 WHERE singleton=1")
        db.delete("snapshot_stage", null, null)
        db.delete("snapshot_stage_counts", null, null)
        // Re-activating the same id never queues the active generation for deletion.
        if (oldGeneration != null && oldGeneration != current.id) {
            db.execSQL("INSERT OR IGNORE INTO confirmed_gc VALUES(?)", arrayOf(oldGeneration))
        }
    }

    /**
     * Runs up to batches rounds, clamped to 0..32, each in its own transaction. A round takes the
     * lowest queued generation and refuses it if that generation is active or staged. It deletes
     * at most 128 records and 128 cursors, and dequeues the generation only once both are gone.
     * For example, 300 records need three rounds. An empty queue ends only the current round.
     */
    fun collectSnapshotGarbage(batches: Int = 8): Unit = repeat(batches.coerceIn(0, 32)) {
        write { db ->
            val generation = value(db, "SELECT generation FROM confirmed_gc ORDER BY generation LIMIT 1")
                ?: return@write
            check(generation != value(db, "SELECT generation FROM confirmed_active WHERE singleton=1") &&
                generation != staged(db)?.id) { "ACTIVE_SNAPSHOT_GC" }
            db.execSQL(
                "DELETE FROM confirmed_records WHERE rowid IN (SELECT rowid FROM confirmed_records WHERE generation=? LIMIT 128)",
                arrayOf(generation),
            )
            db.execSQL(
                "DELETE FROM snapshot_page_cursors WHERE rowid IN (SELECT rowid FROM snapshot_page_cursors WHERE generation=? LIMIT 128)",
                arrayOf(generation),
            )
            if (value(db, "SELECT id FROM confirmed_records WHERE generation=? LIMIT 1", generation) == null &&
                value(db, "SELECT cursor FROM snapshot_page_cursors WHERE generation=? LIMIT 1", generation) == null) {
                db.delete("confirmed_gc", "generation=?", arrayOf(generation))
            }
        }
    }

    /**
     * Applies a complete record set in one transaction without staging. Kind:id pairs must be
     * distinct, each of the four kinds must match its count exactly, and no sequence may exceed
     * highWater. The cursor is saved last, so any failure keeps the old cursor.
     */
    fun applySnapshot(records: List<JsonObject>, counts: JsonObject, cursor: String, highWater: Long) = write { db ->
        require(records.map { it.string("kind") + ":" + it.string("id") }.distinct().size == records.size) {
            "DUPLICATE_SNAPSHOT_RECORD"
        }
        listOf("memo", "tag", "revision", "asset").forEach { kind ->
            require(records.count { it.string("kind") == kind }.toLong() == counts.number(kind)) {
                "SNAPSHOT_COUNT_MISMATCH"
            }
        }
        records.forEach { require(it.number("sequence") <= highWater) }
        records.forEach { applyRecord(db, it) }
        checkpoint(db, "cursor", cursor)
    }

    /**
     * Group sequences must strictly increase from -1, so the first must be 0 or more. The cursor
     * is written only after every group, so a failure anywhere keeps the previous cursor.
     */
    fun applyChanges(groups: List<JsonObject>, cursor: String) = write { db ->
        var previous = -1L
        groups.forEach { group ->
            val sequence = group.number("sequence")
            require(sequence > previous)
            // Each record must carry the sequence of its group.
            group.getValue("records").jsonArray.forEach { record ->
                require(record.jsonObject.number("sequence") == sequence)
                applyRecord(db, record.jsonObject)
            }
            previous = sequence
        }
        checkpoint(db, "cursor", cursor)
    }

    /**
     * Lists up to 25 cloud asset records that have no local assets row, ordered by id and starting
     * after afterId; pass the last returned id to get the next page.
     */
    fun assetsToDownload(afterId: String = ""): List<Attachment> = read { db ->
        db.rawQuery(
            "SELECT payload FROM effective_cloud_records WHERE kind='asset' AND id>? AND id NOT IN " +
                "(SELECT id FROM assets) ORDER BY id LIMIT 25",
            arrayOf(afterId),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(
            Domain.json.decodeFromString<Attachment>(cursor.getString(0)),
        ) } }
    }

    /**
     * Lists up to 25 local assets, ordered by id and starting after afterId, that are neither
     * marked as uploaded nor listed as an asset in active_confirmed.
     */
    fun assetsToUpload(afterId: String = ""): List<Attachment> = read { db ->
        db.rawQuery(
            "SELECT a.payload FROM assets a WHERE a.id>? AND NOT EXISTS(SELECT 1 FROM uploaded_assets u WHERE u.id=a.id) AND NOT EXISTS(SELECT 1 FROM active_confirmed b WHERE b.kind='asset' AND b.id=a.id) ORDER BY a.id LIMIT 25",
            arrayOf(afterId),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(
            Domain.json.decodeFromString<Attachment>(cursor.getString(0)),
        ) } }
    }

    /**
     * Adds the draft count to one query that sums three backlogs: cloud assets not yet downloaded,
     * local assets neither uploaded nor in active_confirmed, and revisions neither uploaded nor in
     * active_confirmed.
     */
    fun pendingCount(): Int = dirtyCount() + read { db ->
        db.rawQuery(
            """SELECT
            (SELECT COUNT(*) FROM effective_cloud_records WHERE kind='asset' AND id NOT IN (SELECT id FROM assets)) +
            (SELECT COUNT(*) FROM assets a WHERE NOT EXISTS(SELECT 1 FROM uploaded_assets u WHERE u.id=a.id) AND NOT EXISTS(SELECT 1 FROM active_confirmed b WHERE b.kind='asset' AND b.id=a.id)) +
            (SELECT COUNT(*) FROM revisions r WHERE NOT EXISTS(SELECT 1 FROM uploaded_history u WHERE u.id=r.id) AND NOT EXISTS(SELECT 1 FROM active_confirmed b WHERE b.kind='revision' AND b.id=r.id))""",
            null,
        ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
    }
    fun assetUploaded(id: String) = write { db ->
        db.execSQL("INSERT OR IGNORE INTO uploaded_assets VALUES(?)", arrayOf(id))
    }

    /**
     * Lists up to 25 revisions, oldest first with id as a tiebreak, that are not uploaded, not in
     * active_confirmed, and whose object already has a remote shadow. Each is built with the
     * fields applyRecord reads from a revision value.
     */
    fun historyToUpload(): List<JsonObject> = read { db ->
        db.rawQuery("SELECT r.id,r.object_id,r.object_type,r.payload,r.recorded_at,r.reason FROM revisions r WHERE NOT EXISTS(SELECT 1 FROM uploaded_history u WHERE u.id=r.id) AND NOT EXISTS(SELECT 1 FROM active_confirmed b WHERE b.kind='revision' AND b.id=r.id) AND EXISTS(SELECT 1 FROM effective_remote_shadow s WHERE s.object_id=r.object_id) ORDER BY r.recorded_at,r.id LIMIT 25", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(buildJsonObject {
                    put("revisionId", cursor.getString(0))
                    put("objectId", cursor.getString(1))
                    put("objectType", cursor.getString(2))
                    put("parentRevision", JsonNull)
                    put("completeState", Json.parseToJsonElement(cursor.getString(3)))
                    put("recordedTime", Domain.json.encodeToJsonElement(
                        ContentTime(cursor.getString(4), "+00:00"),
                    ))
                    put("reason", cursor.getString(5))
                })
            }
        }
    }

    fun historyUploaded(ids: List<String>) = write { db ->
        ids.forEach { db.execSQL("INSERT OR IGNORE INTO uploaded_history VALUES(?)", arrayOf(it)) }
    }

    /**
     * Returns the receipt that acknowledge parked for this mutation id, or null when none is
     * parked.
     */
    fun pendingReceipt(operation: SealedOperation): JsonObject? = read { db ->
        val receipt = value(
            db,
            "SELECT payload FROM pending_conflict_receipts WHERE mutation_id=?",
            operation.envelope.string("mutationId"),
        )
        receipt?.let { Json.parseToJsonElement(it).jsonObject }
    }

    /**
     * Returns the next operation to send. Stored sealed operations come first, lowest mutation id
     * first, so unsettled work is resent with its original envelope and fingerprint. Excluded ids
     * are skipped, as are operations whose parked receipt's memo still has a draft or sealed
     * operation. Otherwise the first eligible draft is sealed, tags before memos and then by id.
     * Null means nothing can be sent.
     */
    private fun sealOne(
        db: SQLiteDatabase,
        session: CloudSession,
        excludedMutations: Set<String>,
    ): SealedOperation? {
        // There is one placeholder per excluded id, filled from the array passed as bind
        // arguments.
        val excludeClause = if (excludedMutations.isEmpty()) {
            ""
        } else {
            " AND s.mutation_id NOT IN (${excludedMutations.joinToString(",") { "?" }})"
        }
        db.rawQuery(
            """SELECT s.envelope,s.fingerprint FROM sealed_operations s
            LEFT JOIN pending_conflict_receipts p ON p.mutation_id=s.mutation_id
            WHERE (p.mutation_id IS NULL OR (NOT EXISTS(SELECT 1 FROM local_drafts d WHERE d.object_id=p.target_id)
                AND NOT EXISTS(SELECT 1 FROM sealed_operations other WHERE other.object_id=p.target_id)))$excludeClause
            ORDER BY s.mutation_id LIMIT 1""",
            excludedMutations.toTypedArray(),
        ).use { stored ->
            if (stored.moveToFirst()) return SealedOperation(
                Json.parseToJsonElement(stored.getString(0)).jsonObject,
                stored.getString(1),
            )
        }
        // Drafts with a sync error or with a sealed operation already stored are never sealed
        // here.
        db.rawQuery(
            "SELECT object_id,object_type,base_revision,payload,local_sequence FROM local_drafts " +
                "WHERE object_id NOT IN (SELECT object_id FROM sync_errors) " +
                "AND object_id NOT IN (SELECT object_id FROM sealed_operations) " +
                "ORDER BY CASE object_type WHEN 'tag' THEN 0 ELSE 1 END,object_id",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val objectId = cursor.getString(0)
                val objectType = cursor.getString(1)
                val baseRevision = cursor.getString(2)
                val draftPayload = Json.parseToJsonElement(cursor.getString(3)).jsonObject
                val localSequence = cursor.getLong(4)
                // A tag waits until its parent has a remote shadow.
                if (objectType == "tag") {
                    val parentId = draftPayload.nullable("parentId")
                    if (parentId != null && value(
                        db,
                        "SELECT revision FROM effective_remote_shadow WHERE object_id=?",
                        parentId,
                    ) == null) continue
                }
                // A memo waits until every tag it names has a remote shadow and every attachment
                // appears in effective_uploaded_assets.
                if (objectType == "memo" && draftPayload.getValue("tagIds").jsonArray.any {
                    value(
                        db,
                        "SELECT revision FROM effective_remote_shadow WHERE object_id=?",
                        it.jsonPrimitive.content,
                    ) == null
                }) continue
                if (objectType == "memo" && draftPayload.getValue("attachmentIds").jsonArray.any {
                    value(db, "SELECT id FROM effective_uploaded_assets WHERE id=?", it.jsonPrimitive.content) == null
                }) continue

                val conflictOrigin = draftPayload["conflictOrigin"]?.takeIf { it !is JsonNull }?.jsonObject
                var state = payload(objectType, draftPayload)
                // Only a new memo sends its conflictOrigin. An origin of any kind other than
                // local_capture records the sync error authority_origin_requires_archive_restore,
                // which keeps the draft out of later seals. A local capture waits for its source
                // memo's remote shadow, and the origin is then added back, because payload drops
                // it.
                if (baseRevision == null && objectType == "memo" && conflictOrigin != null) {
                    if (conflictOrigin["kind"]?.jsonPrimitive?.content != "local_capture") {
                        db.execSQL(
                            "INSERT OR REPLACE INTO sync_errors VALUES(?,?,?)",
                            arrayOf(objectId, "authority_origin_requires_archive_restore", localSequence),
                        )
                        continue
                    }
                    if (value(
                        db,
                        "SELECT revision FROM effective_remote_shadow WHERE object_id=?",
                        conflictOrigin.string("sourceMemoId"),
                    ) == null) continue
                    state = JsonObject(state + ("conflictOrigin" to conflictOrigin))
                }
                val remoteState = value(db, "SELECT payload FROM effective_remote_shadow WHERE object_id=?", objectId)
                    ?.let { Json.parseToJsonElement(it).jsonObject }
                // A draft without a base revision is a create. Otherwise, a memo whose draft
                // deletedAt is not JSON null is a delete, a memo whose remote shadow deletedAt is
                // not JSON null is a restore, and anything else is a replace.
                val action = when {
                    baseRevision == null -> "create"
                    objectType == "memo" && draftPayload["deletedAt"] !is JsonNull -> "delete"
                    objectType == "memo" && remoteState?.get("deletedAt") !is JsonNull -> "restore"
                    else -> "replace"
                }
                // A create always sends deletedAt as JSON null, whatever the draft holds.
                if (baseRevision == null && objectType == "memo") {
                    state = JsonObject(state + ("deletedAt" to JsonNull))
                }
                val envelope = buildJsonObject {
                    put("vaultId", session.identity.vaultId)
                    // A fresh mutation id is drawn for each sealing, and the stored envelope keeps
                    // it for resends.
                    put("mutationId", Domain.id("mut"))
                    put("objectType", objectType)
                    put("objectId", objectId)
                    put("action", action)
                    put("baseRevision", baseRevision?.let(::JsonPrimitive) ?: JsonNull)
                    put("payload", state)
                    put("deviceId", session.identity.deviceId)
                    put("localSequence", localSequence)
                }
                // The fingerprint is the SHA-256 of the canonical envelope wrapped with a fixed
                // domain string, so any envelope field, mutation id included, changes it.
                val fingerprint = Domain.sha256(
                    Domain.canonical(buildJsonObject {
                        put("domain", "jalvovia.operation.v1")
                        put("envelope", envelope)
                    }).toByteArray(),
                )
                // Storing the envelope makes the object busy, and later seals return this same
                // operation until it is settled.
                db.execSQL(
                    "INSERT INTO sealed_operations VALUES(?,?,?,?)",
                    arrayOf(envelope.string("mutationId"), objectId, fingerprint, envelope.toString()),
                )
                return SealedOperation(envelope, fingerprint)
            }
        }
        return null
    }

    fun seal(session: CloudSession): SealedOperation? = write { db ->
        sealOne(db, session, emptySet())
    }

    fun sealBatch(session: CloudSession, limit: Int = 25): List<SealedOperation> = write { db ->
        require(limit in 1..25)
        val operations = mutableListOf<SealedOperation>()
        val mutations = mutableSetOf<String>()
        while (operations.size < limit) {
            val operation = sealOne(db, session, mutations) ?: break
            operations.add(operation)
            // Each returned id is excluded from the next lookup. Otherwise sealOne's first query
            // would keep returning the operation it just stored.
            mutations.add(operation.envelope.string("mutationId"))
        }
        operations
    }

    /**
     * Settles a server receipt for a sealed operation; the receipt must name the same mutation id
     * and fingerprint. retryable changes nothing, and a conflict_copy whose copy memo is busy is
     * parked. rejected records a sync error and may drop the draft. The other statuses shadow the
     * server state, remove the sealed operation and draft, then rebuild local rows.
     */
    fun acknowledge(operation: SealedOperation, receipt: JsonObject): Unit = write { db ->
        val envelope = operation.envelope
        val mutation = envelope.string("mutationId")
        val target = envelope.string("objectId")
        val kind = envelope.string("objectType")
        require(
            receipt.string("mutationId") == mutation &&
                receipt.string("fingerprint") == operation.fingerprint,
        ) { "RECEIPT_MISMATCH" }
        val storedFingerprint = value(
            db,
            "SELECT fingerprint FROM sealed_operations WHERE mutation_id=?",
            mutation,
        )
        // No sealed row means the mutation was settled before, so only a canonically equal repeat
        // of the saved receipt is accepted, and it changes nothing. An unknown mutation throws
        // UNKNOWN_RECEIPT.
        if (storedFingerprint == null) {
            val existing = value(db, "SELECT payload FROM receipts WHERE mutation_id=?", mutation)
                ?: error("UNKNOWN_RECEIPT")
            require(Domain.canonical(Json.parseToJsonElement(existing)) == Domain.canonical(receipt))
            return@write
        }
        // The stored fingerprint must also match the operation's fingerprint.
        require(storedFingerprint == operation.fingerprint)

        val status = receipt.string("status")
        // The sealed operation stays, so the next seal returns the same envelope.
        if (status == "retryable") return@write
        require(status in setOf("applied", "equivalent", "conflict_copy", "rejected"))
        // current names a different memo. While that memo is busy, the receipt is parked under its
        // id, the sealed operation stays, errors reports pending_local_conflict, and sealOne holds
        // the operation back.
        if (status == "conflict_copy") {
            val current = receipt.getValue("current").jsonObject
            val sourceMemoId = current.string("memoId")
            require(kind == "memo" && sourceMemoId != target)
            if (busy(db, sourceMemoId)) {
                db.execSQL(
                    "INSERT OR REPLACE INTO pending_conflict_receipts VALUES(?,?,?)",
                    arrayOf(mutation, sourceMemoId, receipt.toString()),
                )
                return@write
            }
        }

        // From here on the receipt is final, so any parked copy is removed and the receipt is
        // saved for duplicate checks.
        db.delete("pending_conflict_receipts", "mutation_id=?", arrayOf(mutation))
        db.execSQL("INSERT OR REPLACE INTO receipts VALUES(?,?)", arrayOf(mutation, receipt.toString()))
        if (status == "rejected") {
            // A draft whose local sequence exceeds the one sent changed after sealing; no draft
            // compares as -1, which never exceeds it.
            val preservedLocalChange = (value(db, "SELECT local_sequence FROM local_drafts WHERE object_id=?", target)
                ?.toLong() ?: -1L) > envelope.number("localSequence")
            if (!preservedLocalChange) {
                db.execSQL(
                    "INSERT OR REPLACE INTO sync_errors VALUES(?,?,?)",
                    arrayOf(target, receipt.string("code"), envelope.number("localSequence")),
                )
            }
            db.delete("sealed_operations", "mutation_id=?", arrayOf(mutation))
            // Only a stale_destructive_operation with no later local change drops the draft and
            // adopts the stored remote shadow, if one exists.
            if (receipt.string("code") == "stale_destructive_operation" && !preservedLocalChange) {
                db.delete("local_drafts", "object_id=?", arrayOf(target))
                value(db, "SELECT payload FROM effective_remote_shadow WHERE object_id=?", target)
                    ?.let { adopt(db, kind, Json.parseToJsonElement(it).jsonObject) }
            }
            return@write
        }

        val current = receipt.getValue("current").jsonObject
        val previousDraft = workspace(db)
        val currentTarget = current.string(if (kind == "memo") "memoId" else "tagId")
        // current must name the target, except for a conflict copy, where it names another memo.
        require((status == "conflict_copy" && kind == "memo" && currentTarget != target) ||
            (status != "conflict_copy" && currentTarget == target))
        val localRow = value(db, "SELECT payload FROM local_drafts WHERE object_id=?", target)
            ?.let { Json.parseToJsonElement(it).jsonObject }
        // Without a draft, dirty falls back to the local sequence that was sent.
        val dirty = value(db, "SELECT local_sequence FROM local_drafts WHERE object_id=?", target)
            ?.toLong() ?: envelope.number("localSequence")
        // conflictOrigin is removed from the sent payload because payload never includes it, which
        // keeps the comparison like for like.
        val submitted = envelope.getValue("payload").jsonObject.filterNot { it.key == "conflictOrigin" }
        // A local change survives when the draft still exists and either its sequence moved past
        // the one sent or its content differs from what was sent.
        val changedLocally = localRow != null &&
            (dirty > envelope.number("localSequence") || payload(kind, localRow) != JsonObject(submitted))

        // When current names the target, its sealed operation still exists at this point, so
        // shadow stores without adopting. The rows are removed next, and each branch below decides
        // what to adopt.
        shadow(db, kind, current, receipt.number("changeSequence"))
        db.delete("sealed_operations", "mutation_id=?", arrayOf(mutation))
        db.delete("local_drafts", "object_id=?", arrayOf(target))
        // sourceCurrent is the target's own server state; it is shadowed and adopted before the
        // copy's row is written.
        if (status == "conflict_copy") {
            val sourceCurrent = receipt.getValue("sourceCurrent").jsonObject
            require(sourceCurrent.string("memoId") == target)
            shadow(db, kind, sourceCurrent, receipt.number("sourceSequence"))
            value(db, "SELECT payload FROM effective_remote_shadow WHERE object_id=?", target)
                ?.let { adopt(db, kind, Json.parseToJsonElement(it).jsonObject) }
            // With local changes, the copy takes the local row rebased onto the copy's id,
            // revision and conflictOrigin; otherwise it takes its shadow, or current when it has
            // no shadow.
            val acknowledged: JsonObject = if (changedLocally) JsonObject(localRow!! + mapOf(
                "memoId" to JsonPrimitive(currentTarget),
                "revision" to current.getValue("revision"),
                "conflictOrigin" to current.getValue("conflictOrigin"),
            )) else value(db, "SELECT payload FROM effective_remote_shadow WHERE object_id=?", currentTarget)
                ?.let { Json.parseToJsonElement(it).jsonObject } ?: current
            // The copy's generation moves past both the local sequence and its stored generation;
            // for example, dirty 5 and stored 7 give 8.
            val shiftedDirty = maxOf(dirty, generation(db, currentTarget)) + 1
            db.execSQL(
                "INSERT OR REPLACE INTO memos VALUES(?,?,?)",
                arrayOf(currentTarget, acknowledged.toString(), shiftedDirty),
            )
            // Surviving local changes become a draft on the copy, based on the copy's server
            // revision.
            if (changedLocally) db.execSQL(
                "INSERT INTO local_drafts VALUES(?,?,?,?,?)",
                arrayOf(
                    currentTarget,
                    kind,
                    current.string("revision"),
                    acknowledged.toString(),
                    shiftedDirty,
                ),
            )
            // An editor draft on the target follows the copy, taking its id, content and
            // generation.
            previousDraft?.let { draft ->
                if (draft.memoId == target) {
                    val memo = Domain.json.decodeFromJsonElement<Memo>(acknowledged)
                    val acknowledgedRevision = if (changedLocally) current.string("revision")
                    else acknowledged.string("revision")
                    saveWorkspace(
                        db,
                        draft.copy(
                            memoId = currentTarget,
                            text = memo.text,
                            tagIds = memo.tagIds,
                            attachmentIds = memo.attachmentIds,
                            sequence = shiftedDirty,
                            editedTime = memo.modifiedTime,
                            expectedGeneration = shiftedDirty,
                            baseRevision = acknowledgedRevision,
                            conflictOrigin = memo.conflictOrigin,
                        ),
                    )
                }
            }
        } else if (changedLocally) {
            // Surviving changes are drafted again with the server's new revision as their base and
            // the same local sequence, so the next seal builds a non-create operation on top of
            // the accepted state.
            db.execSQL("INSERT INTO local_drafts VALUES(?,?,?,?,?)", arrayOf(
                target,
                kind,
                current.string("revision"),
                localRow!!.toString(),
                dirty,
            ))
            workspace(db)?.takeIf { it.memoId == target }?.let { draft ->
                saveWorkspace(db, draft.copy(baseRevision = current.string("revision")))
            }
        } else value(db, "SELECT payload FROM effective_remote_shadow WHERE object_id=?", target)
            ?.let { adopt(db, kind, Json.parseToJsonElement(it).jsonObject) }
    }
}

/**
 * Reads a key as text; getValue throws when the key is absent.
 */
private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

/**
 * Reads a key as a Long and throws when the content is not numeric.
 */
private fun JsonObject.number(key: String) = getValue(key).jsonPrimitive.long

/**
 * Returns the text of a key, or null when the key is absent or JSON null.
 */
private fun JsonObject.nullable(key: String) = this[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content
