/*
 * Checks a staged cloud snapshot against the local store before it can be adopted, and removes
 * stray validation index files. validate pages through the staged generation's confirmed records
 * 64 at a time per kind and checks each row against local state with validateRow. It copies the
 * rows into a temporary SQLite index, compares per-kind totals with the snapshot's declared
 * counts, and runs reference and history graph checks there. It then confirms that previously
 * confirmed and uploaded objects still exist in the snapshot and are not newer than it.
 * assertVersion is repeated throughout, so a change to the local data version or to the staged
 * snapshot aborts the run, and only a clean run stamps validated_version.
 */
package com.jalvovia.app

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.jalvovia.domain.Domain
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

internal class SnapshotValidator(private val store: LocalStore) {
    /**
     * One confirmed_records row, with its payload parsed into a JSON object.
     */
    private data class Row(
        val kind: String, val id: String,
        val value: JsonObject, val sequence: Long, val provenance: String?
    )
    companion object {
        /**
         * Lists at most 32 matching cache files on the calling thread before the thread starts. A
         * listing failure yields an empty list, and each delete failure is ignored on its own. The
         * started thread is returned so a caller can join it.
         */
        fun cleanupAbandonedIndexes(context: Context): Thread {
            val files = runCatching {
                Files.newDirectoryStream(context.cacheDir.toPath()).use { stream -> stream.asSequence()
                    .filter { Regex("cloud-validation-stage_[a-f0-9]{32}\\.sqlite").matches(it.fileName.toString()) }
                    .take(32).toList() }
            }.getOrDefault(emptyList())
            return Thread({
                files.forEach { base -> listOf(base, Paths.get(base.toString() + "-journal"),
                    Paths.get(base.toString() + "-wal"), Paths.get(base.toString() + "-shm"))
                    .forEach { path -> runCatching { Files.deleteIfExists(path) } } }
            }, "jalvovia-validation-cleanup")
                .apply { start() }
        }
    }
    /**
     * getValue throws when the key is absent, and jsonPrimitive throws when the value is not a
     * primitive.
     */
    private fun text(obj: JsonObject, key: String) = obj.getValue(key).jsonPrimitive.content
    /**
     * Every read of the main store holds the store's monitor, the same lock that guards the final
     * write in validate.
     */
    private fun <T> read(block: (SQLiteDatabase) -> T): T = synchronized(store) { block(store.readableDatabase) }
    /**
     * Returns column 0 of the first row, or null when the query matches nothing.
     */
    private fun scalar(db: SQLiteDatabase, sql: String, vararg args: String): String? =
        db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getString(0) else null }
    /**
     * The !! throws when the singleton version row is missing.
     */
    fun version(db: SQLiteDatabase): Long =
        scalar(db, "SELECT version FROM local_data_version WHERE singleton=1")!!.toLong()
    /**
     * Compares by Domain.canonical output rather than by structural JsonElement equality.
     */
    private fun same(a: JsonElement, b: JsonElement) = Domain.canonical(a) == Domain.canonical(b)
    private fun row(db: SQLiteDatabase, generation: String, kind: String, id: String): Row? =
        db.rawQuery("SELECT payload,sequence,provenance FROM confirmed_records WHERE generation=? AND kind=? AND id=?",
            arrayOf(generation, kind, id)).use { if (it.moveToFirst()) Row(kind, id,
                Json.parseToJsonElement(it.getString(0)).jsonObject, it.getLong(1), it.getString(2)) else null }
    /**
     * Failures surface as exceptions whose message is a code string. onPhase receives records,
     * graph, previous-confirmed and ready in that order. onProgress receives the running total of
     * staged rows across all kinds.
     */
    @Throws(SnapshotGraphException::class)
    fun validate(onPhase: (String) -> Unit = {}, onProgress: (Long) -> Unit = {}) {
        val sync = SyncStore(store)
        // Only a snapshot marked both ready and downloaded can be validated.
        val cut = sync.stagedSnapshot() ?: error("SNAPSHOT_NOT_STAGED")
        if (!cut.ready || !cut.downloaded) error("SNAPSHOT_INCOMPLETE")
        val startVersion = read { version(it) }
        var checks = 0
        // Passed to validateGraph, which may run long. Only every 64th call re-reads the version
        // (calls 64, 128 and so on), which keeps lock traffic low.
        fun check() { if (++checks % 64 == 0) read { assertVersion(startVersion, sync, cut, it) } }
        val indexPath = File(store.appContext.cacheDir, "cloud-validation-${Domain.id("stage")}.sqlite")
        try {
            SnapshotGraphIndex(indexPath).use { index ->
                val counts = BoundedSnapshot.kinds.associateWith { 0L }.toMutableMap()
                onPhase("records")
                // Keyset paging: last starts as "" so id>? admits every non-empty id, and each
                // later page starts after the previous page's last id.
                BoundedSnapshot.kinds.forEach { kind ->
                    var last = ""
                    while (true) {
                        // The version check and the per-row validation run while the store lock is
                        // held, so one page is judged against a single consistent state.
                        val rows = read { db ->
                            assertVersion(startVersion, sync, cut, db)
                            db.rawQuery("SELECT kind,id,payload,sequence,provenance FROM confirmed_records " +
                                "WHERE generation=? AND kind=? AND id>? ORDER BY id LIMIT 64",
                                arrayOf(cut.id, kind, last)).use { cursor -> buildList {
                                while (cursor.moveToNext()) add(Row(cursor.getString(0), cursor.getString(1),
                                    Json.parseToJsonElement(cursor.getString(2)).jsonObject, cursor.getLong(3), cursor.getString(4))) } }
                                .onEach { validateRow(db, cut, it) }
                        }
                        if (rows.isEmpty()) break
                        // Each page is staged in its own index transaction, outside the store
                        // lock.
                        index.db.beginTransaction()
                        try {
                            rows.forEach { item ->
                                index.stage(item.kind, item.value)
                                counts[item.kind] = (counts.getValue(item.kind)) + 1
                            }
                            index.db.setTransactionSuccessful()
                        } finally { index.db.endTransaction() }
                        last = rows.last().id
                        // The value is cumulative across kinds: two full pages of the first kind
                        // report 128.
                        onProgress(counts.values.sum())
                    }
                }
                // getValue throws if the snapshot lacks a count for a kind, and a staged total
                // that differs from the declared total fails the run.
                if (BoundedSnapshot.kinds.any {
                        counts[it] != cut.counts.getValue(it).jsonPrimitive.long }) throw IllegalArgumentException("SNAPSHOT_COUNT_MISMATCH")
                onPhase("graph")
                index.db.beginTransaction()
                try {
                    // Looks for any reference whose target kind and id were not staged.
                    if (index.db.rawQuery("SELECT 1 FROM refs x LEFT JOIN records r ON r.kind=x.kind AND r.id=x.id WHERE r.id IS NULL LIMIT 1", null).use(Cursor::moveToFirst))
                        throw IllegalArgumentException("snapshot_reference_missing")
                    // Looks for any history entry that names a parent absent from history.
                    if (index.db.rawQuery("SELECT 1 FROM history h LEFT JOIN history p ON p.id=h.parent WHERE h.parent IS NOT NULL AND p.id IS NULL LIMIT 1", null).use(Cursor::moveToFirst))
                        throw IllegalArgumentException("history_parent_mismatch")
                    // The graph exception's history_cycle code is renamed to history_parent_cycle.
                    // All other codes are rethrown unchanged.
                    try { index.validateGraph(::check) } catch (e: SnapshotGraphException) {
                        if (e.code == "history_cycle") throw IllegalArgumentException("history_parent_cycle")
                        throw e
                    }
                    index.db.setTransactionSuccessful()
                } finally { index.db.endTransaction() }
                onPhase("previous-confirmed")
                // table, kind column, id column, sequence column, fixed kind
                listOf(
                    listOf("effective_cloud_records", "kind", "id", "sequence", ""),
                    listOf("effective_shadow_sequences", "kind", "object_id", "sequence", ""),
                    listOf("uploaded_assets", "", "id", "", "asset"),
                    listOf("uploaded_history", "", "id", "", "revision")
                ).forEach { (table, kindColumn, idColumn, sequenceColumn, fixed) ->
                    val kinds = if (fixed.isNotEmpty()) listOf(fixed) else BoundedSnapshot.kinds
                    // Tables with a fixed kind are scanned once. All other tables are scanned once
                    // per snapshot kind.
                    kinds.forEach { kind ->
                        var last = ""
                        while (true) {
                            val ids = read { db ->
                                assertVersion(startVersion, sync, cut, db)
                                // A fixed kind is selected as a string literal, so column 0 always
                                // holds a kind. Table and column names come only from the list
                                // above, and only values are bound as arguments.
                                val selectKind = if (fixed.isEmpty()) kindColumn else "'$fixed'"
                                // A table without a sequence column reports 0 in its place.
                                val selectSequence = sequenceColumn.ifEmpty { "0" }
                                val condition = if (fixed.isEmpty()) "$kindColumn=? AND $idColumn>?" else "$idColumn>?"
                                val args = if (fixed.isEmpty()) arrayOf(kind, last) else arrayOf(last)
                                db.rawQuery("SELECT $selectKind,$idColumn,$selectSequence FROM $table WHERE $condition ORDER BY $idColumn LIMIT 64", args)
                                    .use { cursor -> buildList { while (cursor.moveToNext()) {
                                        val objectKind = cursor.getString(0); val id = cursor.getString(1)
                                        // A local sequence above the snapshot's highWater means
                                        // local data is newer than the snapshot.
                                        if (cursor.getLong(2) > cut.highWater) require(false) { "snapshot_outdated" }
                                        // Every listed id must exist in the staged generation
                                        // under the same kind.
                                        if (scalar(db, "SELECT id FROM confirmed_records WHERE generation=? AND kind=? AND id=?", cut.id, objectKind, id) == null)
                                            require(false) { "snapshot_missing_confirmed_object" }
                                        add(id)
                                    } } }
                            }
                            if (ids.isEmpty()) break
                            last = ids.last()
                        }
                    }
                }
            }
            // The stamp is written under the store lock, and the version is checked again inside
            // the write transaction. A change that lands after the last read therefore still
            // blocks the stamp.
            synchronized(store) {
                val database = store.writableDatabase
                database.beginTransactionNonExclusive()
                try { assertVersion(startVersion, sync, cut, database)
                    database.execSQL("UPDATE snapshot_stage SET validated_version=? WHERE singleton=1", arrayOf(startVersion))
                    database.setTransactionSuccessful() } finally { database.endTransaction() }
            }
            onPhase("ready")
        } finally {
            // Runs on success and on failure, and the delete results are ignored.
            listOf(indexPath, File(indexPath.path + "-journal"), File(indexPath.path + "-wal"),
                File(indexPath.path + "-shm")).forEach { it.delete() }
        }
    }
    /**
     * The run is stale if the data version moved, or if the staged snapshot was replaced or
     * cleared (a null id also differs from cut.id).
     */
    private fun assertVersion(expectedVersion: Long, sync: SyncStore, cut: BoundedSnapshot, db: SQLiteDatabase) {
        if (version(db) != expectedVersion || sync.stagedSnapshot()?.id != cut.id) error("snapshot_validation_stale")
    }
    private fun validateRow(db: SQLiteDatabase, cut: BoundedSnapshot, item: Row) {
        val record = item.value
        // A memo or tag must match its revision in the same generation. That revision must have
        // authority provenance, the same sequence, matching objectType and objectId, and a
        // completeState canonically equal to the record.
        if (item.kind == "memo" || item.kind == "tag") {
            val revision = row(db, cut.id, "revision", text(record, "revision"))
            require(revision?.provenance == "authority" && revision.sequence == item.sequence && text(revision.value, "objectType") == item.kind &&
                text(revision.value, "objectId") == item.id && same(revision.value.getValue("completeState"), record)) { "snapshot_current_authority_mismatch" }
            val payload = scalar(db, "SELECT payload FROM effective_remote_shadow WHERE object_id=?", item.id)
            val sequence = scalar(db, "SELECT sequence FROM effective_shadow_sequences WHERE object_id=?", item.id)?.toLong()
            // The shadow is used only when both its payload and its sequence exist. An older
            // shadow passes. A newer one means the snapshot is outdated. An equal sequence with
            // different content means the revision changed.
            val shadow = if (payload != null && sequence != null) payload to sequence else null
            if (shadow != null) {
                if (shadow.second > item.sequence) require(false) { "snapshot_outdated" }
                if (shadow.second == item.sequence && !same(Json.parseToJsonElement(shadow.first), record)) require(false) { "cloud_revision_changed" } }
        } else if (item.kind == "revision") {
            // A revision id already present in effective_cloud_records must carry an identical
            // payload.
            scalar(db, "SELECT payload FROM effective_cloud_records WHERE kind='revision' AND id=?", item.id)?.let {
                if (!same(Json.parseToJsonElement(it), record)) require(false) { "history_identity_collision" } }
            val active = scalar(db, "SELECT generation FROM confirmed_active WHERE singleton=1")?.let { row(db, it, "revision", item.id) }
            val exact = scalar(db, "SELECT sequence FROM cloud_records WHERE kind='revision' AND id=?", item.id)?.toLong()
            // The active generation's provenance wins when its sequence is at least the
            // cloud_records sequence, or when there is none. For example, active 7 over exact 5
            // uses active, while active 5 under exact 7 falls back to cloud_record_meta.
            val provenance = if (active != null && (exact == null || active.sequence >= exact)) active.provenance
                else scalar(db, "SELECT provenance FROM cloud_record_meta WHERE kind='revision' AND id=?", item.id)
            // Once a provenance is known, it must equal the row's provenance, and the effective
            // sequence must equal the row's sequence.
            if (provenance != null && (provenance != item.provenance || scalar(db, "SELECT sequence FROM effective_cloud_records WHERE kind='revision' AND id=?", item.id)?.toLong() != item.sequence)) require(false) { "history_provenance_changed" }
            // The object the revision describes must itself be in the staged generation.
            val source = row(db, cut.id, text(record, "objectType"), text(record, "objectId")) ?: error("snapshot_history_object_missing")
            val complete = record.getValue("completeState").jsonObject
            if (!same(source.value.getValue("createdTime"), complete.getValue("createdTime")) ||
                (source.kind == "memo" && !same(source.value.getValue("conflictOrigin"), complete.getValue("conflictOrigin")))) require(false) { "history_origin_mismatch" }
        } else {
            // Any other kind is compared with the local assets table first, then with effective
            // cloud records. byteState is ignored, and a missing or null fileName is replaced by
            // the id.
            var payload = scalar(db, "SELECT payload FROM assets WHERE id=?", item.id)
            if (payload == null) payload = scalar(db, "SELECT payload FROM effective_cloud_records WHERE kind='asset' AND id=?", item.id)
            payload?.let { val incoming = Json.parseToJsonElement(it).jsonObject.filterKeys { key -> key != "byteState" }
                val fileName = incoming["fileName"]?.takeIf { element -> element !is JsonNull }?.jsonPrimitive?.content ?: item.id
                if (!same(JsonObject(incoming + ("fileName" to JsonPrimitive(fileName))), record)) require(false) { "asset_identity_collision" } }
        }
        // The memo state to check is either the memo itself or the completeState of a revision
        // whose objectType is memo.
        val memo = when { item.kind == "memo" -> record; item.kind == "revision" && text(record, "objectType") == "memo" -> record.getValue("completeState").jsonObject; else -> null }
        memo?.let {
            // A null conflictOrigin returns from validateRow, so the checks below are skipped.
            val origin = it.getValue("conflictOrigin").takeIf { value -> value != JsonNull }?.jsonObject ?: return
            // A conflict source must be a different memo that exists in the staged generation.
            if (text(origin, "sourceMemoId") == text(it, "memoId") || row(db, cut.id, "memo", text(origin, "sourceMemoId")) == null)
                require(false) { "snapshot_conflict_source_missing" }
            // A missing kind yields null, which is not local_capture, so the authority check still
            // applies.
            if (origin["kind"]?.jsonPrimitive?.content != "local_capture") {
                val source = row(db, cut.id, "revision", text(origin, "sourceRevision"))
                if (source?.provenance != "authority" || text(source.value, "objectType") != "memo" ||
                    text(source.value, "objectId") != text(origin, "sourceMemoId")) require(false) { "snapshot_conflict_authority_mismatch" }
            }
        }
    }
}
