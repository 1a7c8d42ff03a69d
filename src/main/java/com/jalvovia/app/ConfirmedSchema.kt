/*
 * Defines and upgrades the SQLite storage for confirmed records, which are grouped by generation.
 * It also defines the "effective_*" views that merge local tables with the active confirmed
 * generation. create builds tables, indexes and version-bumping triggers, then calls ensureViews.
 * migrateJsonProjections runs inside a caller's transaction: it adds the projection columns,
 * backfills them from each row's JSON payload, records the staged generation's byte total, and
 * finally calls ensureViews. ensureViews rebuilds every view only when the checkpoint's stored
 * view version differs from "4".
 */
package com.jalvovia.app

import android.database.sqlite.SQLiteDatabase
import com.jalvovia.domain.Domain
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal object ConfirmedSchema {
    /**
     * Holds the text columns derived from a record's payload; any null field is written to the
     * database as SQL NULL.
     */
    data class JsonProjections(
        val shadowRevision: String? = null,
        val revisionPayload: String? = null,
        val revisionReason: String? = null
    ) {
        /**
         * Adds a fixed 256 to the byte length (Kotlin's default UTF-8) of the payload and of each
         * non-null projection. For example, payload "{}" with shadowRevision "r1" gives
         * 256+2+2=260.
         */
        fun storageBytes(payload: String): Long = 256L +
            payload.toByteArray().size + listOfNotNull(shadowRevision, revisionPayload, revisionReason)
                .sumOf { it.toByteArray().size.toLong() }
    }

    /**
     * Throws IllegalArgumentException when the key is absent, is an object or array, or holds a
     * JSON number or boolean rather than a string; otherwise returns the unquoted content.
     */
    private fun JsonObject.requiredString(key: String): String {
        val value = this[key]
        require(value is JsonPrimitive && value.isString) { "INVALID_CONFIRMED_PROJECTION" }
        return value.content
    }

    /**
     * The kind decides which fields are filled: revision takes the canonical form of completeState
     * plus reason, memo and tag take shadowRevision from revision, and asset leaves all three
     * null. Any other kind throws IllegalStateException.
     */
    fun projections(kind: String, payload: JsonObject): JsonProjections = when (kind) {
        "revision" -> JsonProjections(
            revisionPayload = Domain.canonical(
                payload["completeState"] as? JsonObject
                    ?: throw IllegalArgumentException("INVALID_CONFIRMED_PROJECTION")
            ),
            revisionReason = payload.requiredString("reason")
        )
        "memo", "tag" -> JsonProjections(
            shadowRevision = Domain.identifier(payload.requiredString("revision"))
        )
        "asset" -> JsonProjections()
        else -> error("INVALID_CONFIRMED_PROJECTION")
    }

    fun migrateJsonProjections(db: SQLiteDatabase) {
        // The whole backfill and the byte total must commit or fail together, so an open
        // transaction is a precondition.
        check(db.inTransaction()) { "PROJECTION_MIGRATION_REQUIRES_TRANSACTION" }
        val columns = db.rawQuery("PRAGMA table_info(confirmed_records)", null)
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }
        listOf("shadow_revision", "revision_payload", "revision_reason")
            .filter { it !in columns }
            .forEach { column -> db.execSQL("ALTER TABLE confirmed_records ADD COLUMN $column TEXT") }

        // snapshot_stage may be absent, in which case no generation is staged and no bytes are
        // counted.
        val stageExists = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name='snapshot_stage'",
            null
        ).use { it.moveToFirst() }
        val stagedGeneration = if (stageExists) {
            val stageColumns = db.rawQuery("PRAGMA table_info(snapshot_stage)", null)
                .use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }
            if ("total_bytes" !in stageColumns) {
                // The DEFAULT 0 lets existing stage rows satisfy NOT NULL when the column is
                // added.
                db.execSQL("ALTER TABLE snapshot_stage ADD COLUMN total_bytes INTEGER NOT NULL DEFAULT 0")
            }
            // The staged generation is the id of the BoundedSnapshot built from the singleton
            // row's descriptor; it is null when that row is absent.
            db.rawQuery("SELECT descriptor FROM snapshot_stage WHERE singleton=1", null)
                .use { c -> if (c.moveToFirst()) BoundedSnapshot(
                    Json.parseToJsonElement(c.getString(0)).jsonObject
                ).id else null }
        } else {
            null
        }

        var stagedBytes = 0L
        db.compileStatement(
            "UPDATE confirmed_records SET shadow_revision=?,revision_payload=?,revision_reason=? " +
                "WHERE rowid=?"
        ).use { update ->
            var lastRow: Long? = null
            // Backfill projection columns in batches of 64 rows, summing the staged generation's size.
            while (true) {
                // Rows are paged by rowid: each batch starts after the last rowid seen, so memory
                // stays at 64 ids per pass. For example, the first batch covers rowids 1..64 and
                // the next queries rowid>64.
                val rowids =
                    (if (lastRow == null) {
                        db.rawQuery(
                            "SELECT rowid FROM confirmed_records ORDER BY rowid LIMIT 64",
                            null
                        )
                    } else {
                        db.rawQuery(
                            "SELECT rowid FROM confirmed_records WHERE rowid>? ORDER BY rowid LIMIT 64",
                            arrayOf(lastRow.toString())
                        )
                    }).use { c ->
                        buildList {
                            while (c.moveToNext()) add(c.getLong(0))
                        }
                    }
                // An empty batch means every row has been visited.
                if (rowids.isEmpty()) break
                rowids.forEach { row ->
                    val (projections, bytes) = db.rawQuery(
                        "SELECT generation,kind,id,payload FROM confirmed_records WHERE rowid=?",
                        arrayOf(row.toString())
                    ).use { c ->
                        check(c.moveToFirst()) { "CONFIRMED_ROW_DISAPPEARED" }
                        val generation = c.getString(0)
                        val payloadText = c.getString(3)
                        val projections = projections(
                            c.getString(1),
                            Json.parseToJsonElement(payloadText).jsonObject.also { payload ->
                                val idName = when (c.getString(1)) {
                                    "revision" -> "revisionId"
                                    "memo" -> "memoId"
                                    "tag" -> "tagId"
                                    "asset" -> "assetId"
                                    else -> error("INVALID_CONFIRMED_PROJECTION")
                                }
                                // The payload's id field, chosen by kind, must equal the id
                                // column; for example, a memo row with id "m1" needs memoId "m1"
                                // in its payload.
                                require(payload.requiredString(idName) == c.getString(2)) {
                                    "CONFIRMED_ID_MISMATCH"
                                }
                            }
                        )
                        // Only rows of the staged generation contribute bytes; rows of other
                        // generations add 0.
                        projections to
                            if (generation == stagedGeneration) projections.storageBytes(payloadText) else 0L
                    }
                    // Clearing the bindings keeps one row's values from carrying over to the next
                    // row's update.
                    update.clearBindings()
                    listOf(
                        projections.shadowRevision,
                        projections.revisionPayload,
                        projections.revisionReason
                    ).forEachIndexed { i, value ->
                        if (value == null) update.bindNull(i + 1) else update.bindString(i + 1, value)
                    }
                    update.bindLong(4, row)
                    // Exactly one row must change, because the rowid was just read in this same
                    // transaction.
                    check(update.executeUpdateDelete() == 1) { "CONFIRMED_ROW_DISAPPEARED" }
                    // addExact throws ArithmeticException on Long overflow instead of wrapping to
                    // a negative total.
                    stagedBytes = Math.addExact(stagedBytes, bytes)
                }
                lastRow = rowids.last()
            }
        }
        // The computed sum replaces any previous total_bytes, rather than adding to it.
        if (stagedGeneration != null) {
            db.execSQL(
                "UPDATE snapshot_stage SET total_bytes=? WHERE singleton=1",
                arrayOf<Any>(stagedBytes)
            )
        }
        // The transaction is already open, so ensureViews joins it instead of committing on its
        // own.
        ensureViews(db)
    }


    fun indexes(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS shadow_kind_id ON shadow_sequences(kind,object_id)")
    }

    /**
     * Every statement uses IF NOT EXISTS or INSERT OR IGNORE, so repeated calls leave existing
     * data alone. Before this runs, shadow_sequences, memos, checkpoint and all the tracked tables
     * must already exist, because the indexes, views and triggers refer to them.
     */
    fun create(db: SQLiteDatabase) {
        indexes(db)
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS confirmed_records(generation TEXT NOT NULL,kind TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,sequence INTEGER NOT NULL,provenance TEXT,object_id TEXT,object_type TEXT,recorded_at TEXT,shadow_revision TEXT,revision_payload TEXT,revision_reason TEXT,PRIMARY KEY(generation,kind,id))"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS confirmed_history_object ON confirmed_records(generation,kind,object_id,recorded_at,id)")
        db.execSQL("CREATE TABLE IF NOT EXISTS confirmed_gc(generation TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE IF NOT EXISTS snapshot_page_cursors(generation TEXT NOT NULL,cursor TEXT NOT NULL,PRIMARY KEY(generation,cursor))")
        // The CHECK allows only row 1. generation stays NULL until a generation is activated, and
        // while it is NULL active_confirmed is empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS confirmed_active(singleton INTEGER PRIMARY KEY CHECK(singleton=1),generation TEXT,high_water INTEGER NOT NULL,local_sequence INTEGER NOT NULL)")
        db.execSQL("INSERT OR IGNORE INTO confirmed_active VALUES(1,NULL,0,0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS local_data_version(singleton INTEGER PRIMARY KEY CHECK(singleton=1),version INTEGER NOT NULL)")
        db.execSQL("INSERT OR IGNORE INTO local_data_version VALUES(1,0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_record_meta(kind TEXT NOT NULL,id TEXT NOT NULL,provenance TEXT,PRIMARY KEY(kind,id))")
        db.execSQL("CREATE INDEX IF NOT EXISTS memo_sequence_max ON memos(sequence)")
        ensureViews(db)
        // Every write to a tracked table bumps the local data version.
        listOf("memos", "tags", "assets", "revisions", "local_drafts", "remote_shadow",
            "shadow_sequences", "sealed_operations", "workspace", "cloud_records",
            "uploaded_assets", "uploaded_history").forEach { table ->
            listOf("INSERT", "UPDATE", "DELETE").forEach { event ->
                db.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS version_${table}_${event.lowercase(Locale.ROOT)} AFTER $event ON $table BEGIN " +
                        "UPDATE local_data_version SET version=version+1 WHERE singleton=1; END"
                )
            }
        }
    }

    /**
     * Starts its own transaction only when none is open; otherwise the drops and creates become
     * part of the caller's transaction.
     */
    fun ensureViews(db: SQLiteDatabase) {
        // Views are rebuilt only when the stored view version is not current.
        val version = db.rawQuery("SELECT value FROM checkpoint WHERE key='effective-view-version'", null)
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
        if (version == "4") return
        val nestedTransaction = db.inTransaction()
        if (!nestedTransaction) db.beginTransactionNonExclusive()
        try {
            // Every view is dropped first so that CREATE VIEW IF NOT EXISTS installs the current
            // definitions instead of keeping older ones.
            listOf(
                "effective_uploaded_history", "effective_uploaded_assets", "effective_revisions",
                "effective_memos", "effective_tags", "effective_remote_shadow",
                "effective_shadow_sequences", "effective_cloud_records", "active_confirmed"
            ).forEach { db.execSQL("DROP VIEW IF EXISTS $it") }
            db.execSQL("CREATE VIEW IF NOT EXISTS active_confirmed AS SELECT r.* FROM confirmed_records r JOIN confirmed_active a ON a.generation=r.generation WHERE a.singleton=1")
            // A local row is shown when no confirmed record matches it or its sequence is strictly
            // greater. The confirmed row wins ties: with local sequence 5 and confirmed sequence
            // 5, only the confirmed row appears.
            db.execSQL(
                """CREATE VIEW IF NOT EXISTS effective_cloud_records AS
            SELECT l.kind,l.id,l.payload,l.sequence FROM cloud_records l LEFT JOIN confirmed_records b ON b.generation=(SELECT generation FROM confirmed_active WHERE singleton=1) AND b.kind=l.kind AND b.id=l.id WHERE b.id IS NULL OR l.sequence>b.sequence
            UNION ALL SELECT b.kind,b.id,b.payload,b.sequence FROM active_confirmed b LEFT JOIN cloud_records l ON l.kind=b.kind AND l.id=b.id WHERE l.id IS NULL OR l.sequence<=b.sequence"""
            )
            // Uses the same tie rule as effective_cloud_records, but the confirmed half is limited
            // to memo and tag records.
            db.execSQL(
                """CREATE VIEW IF NOT EXISTS effective_shadow_sequences AS
            SELECT l.object_id,l.sequence,l.kind FROM shadow_sequences l LEFT JOIN confirmed_records b ON b.generation=(SELECT generation FROM confirmed_active WHERE singleton=1) AND b.kind=l.kind AND b.id=l.object_id WHERE b.id IS NULL OR l.sequence>b.sequence
            UNION ALL SELECT b.id,b.sequence,b.kind FROM active_confirmed b LEFT JOIN shadow_sequences l ON l.kind=b.kind AND l.object_id=b.id WHERE b.kind IN ('memo','tag') AND (l.object_id IS NULL OR l.sequence<=b.sequence)"""
            )
            // The local side is compared through shadow_sequences. The confirmed side supplies
            // shadow_revision as the revision.
            db.execSQL(
                """CREATE VIEW IF NOT EXISTS effective_remote_shadow AS
            SELECT l.object_id,l.revision,l.payload FROM remote_shadow l LEFT JOIN shadow_sequences s ON s.object_id=l.object_id LEFT JOIN confirmed_records b ON b.generation=(SELECT generation FROM confirmed_active WHERE singleton=1) AND b.kind IN ('memo','tag') AND b.kind=COALESCE(s.kind,b.kind) AND b.id=l.object_id WHERE b.id IS NULL OR s.sequence>b.sequence
            UNION ALL SELECT b.id,b.shadow_revision,b.payload FROM active_confirmed b LEFT JOIN shadow_sequences s ON s.kind=b.kind AND s.object_id=b.id WHERE b.kind IN ('memo','tag') AND (s.object_id IS NULL OR s.sequence<=b.sequence)"""
            )
            // A local memo or tag is kept if it has a draft, a sealed operation, no confirmed
            // counterpart, or a newer shadow sequence. The confirmed version is shown only when no
            // local row exists or none of those conditions hold.
            listOf("memo" to "memos", "tag" to "tags").forEach { (kind, table) ->
                val metadata = if (kind == "memo") ",l.sequence" else ""
                // For memos, the confirmed half reports the larger of the active local_sequence
                // and the local row's sequence, using -1 when there is no local row. For example,
                // local_sequence 7 with no local row gives 7.
                val local = if (kind == "memo") ",MAX(a.local_sequence,COALESCE(l.sequence,-1))" else ""
                db.execSQL(
                    """CREATE VIEW IF NOT EXISTS effective_$table AS
                SELECT l.id,l.payload$metadata FROM $table l LEFT JOIN confirmed_records b ON b.generation=(SELECT generation FROM confirmed_active WHERE singleton=1) AND b.kind='$kind' AND b.id=l.id
                  LEFT JOIN local_drafts d ON d.object_id=l.id LEFT JOIN sealed_operations o ON o.object_id=l.id LEFT JOIN shadow_sequences s ON s.object_id=l.id
                  WHERE b.id IS NULL OR d.object_id IS NOT NULL OR o.object_id IS NOT NULL OR s.sequence>b.sequence
                UNION ALL SELECT b.id,b.payload$local FROM active_confirmed b JOIN confirmed_active a ON a.generation=b.generation
                  LEFT JOIN $table l ON l.id=b.id LEFT JOIN local_drafts d ON d.object_id=b.id LEFT JOIN sealed_operations o ON o.object_id=b.id LEFT JOIN shadow_sequences s ON s.object_id=b.id
                  WHERE b.kind='$kind' AND (l.id IS NULL OR (d.object_id IS NULL AND o.object_id IS NULL AND (s.object_id IS NULL OR s.sequence<=b.sequence)))"""
                )
            }
            // Every local revision is listed. A confirmed revision is added only when no local
            // revision has its id, and it uses the backfilled revision_payload and revision_reason
            // columns.
            db.execSQL(
                """CREATE VIEW IF NOT EXISTS effective_revisions AS
            SELECT id,object_id,object_type,payload,recorded_at,reason FROM revisions
            UNION ALL SELECT b.id,b.object_id,b.object_type,b.revision_payload,b.recorded_at,b.revision_reason
              FROM active_confirmed b WHERE b.kind='revision' AND NOT EXISTS(SELECT 1 FROM revisions l WHERE l.id=b.id)"""
            )
            // UNION removes duplicates, so an id that is both uploaded locally and confirmed
            // appears once.
            db.execSQL("CREATE VIEW IF NOT EXISTS effective_uploaded_assets AS SELECT id FROM uploaded_assets UNION SELECT id FROM active_confirmed WHERE kind='asset'")
            db.execSQL("CREATE VIEW IF NOT EXISTS effective_uploaded_history AS SELECT id FROM uploaded_history UNION SELECT id FROM active_confirmed WHERE kind='revision'")
            // Saving the version after the rebuild makes later calls return early.
            db.execSQL("INSERT OR REPLACE INTO checkpoint VALUES('effective-view-version','4')")
            // A transaction opened by the caller is left for the caller to commit or roll back.
            if (!nestedTransaction) db.setTransactionSuccessful()
        } finally {
            if (!nestedTransaction) db.endTransaction()
        }
    }
}
