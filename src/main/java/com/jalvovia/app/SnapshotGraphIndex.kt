/*
 * Builds a SQLite index of snapshot records and checks their tag and revision graphs. Callers
 * stage each raw record: it is normalized, stored by kind and id, and spread into the tag, asset,
 * history and reference tables. validateGraph then runs its checks over those tables. The first
 * failed check throws SnapshotGraphException with a code.
 */
package com.jalvovia.app

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase

import com.jalvovia.domain.Domain

import java.io.Closeable
import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class SnapshotGraphIndex(file: File) : Closeable {
    val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(file, null)

    /**
     * The CREATE statements have no IF NOT EXISTS, so opening a file that already holds these
     * tables throws.
     */
    init {
        db.execSQL("PRAGMA synchronous=FULL")
        db.execSQL("CREATE TABLE records(kind TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(kind,id))")
        db.execSQL("CREATE TABLE refs(kind TEXT NOT NULL,id TEXT NOT NULL,PRIMARY KEY(kind,id))")
        db.execSQL("CREATE TABLE tags(id TEXT PRIMARY KEY,parent TEXT,name TEXT NOT NULL,active INTEGER NOT NULL)")
        // Active tags must have unique names among their siblings. COALESCE puts every top-level
        // tag into one group, since SQLite otherwise treats each NULL parent as distinct in a
        // unique index. Archived tags fall outside the index.
        db.execSQL("CREATE UNIQUE INDEX sibling_names ON tags(COALESCE(parent,''),name) WHERE active=1")
        // The visited column is only used by the revision cycle walk in validateGraph.
        db.execSQL("CREATE TABLE history(id TEXT PRIMARY KEY,kind TEXT NOT NULL,object_id TEXT NOT NULL,parent TEXT,created TEXT NOT NULL,origin TEXT,visited INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE assets(id TEXT PRIMARY KEY,hash TEXT NOT NULL,size INTEGER NOT NULL)")
    }

    override fun close() = db.close()

    /**
     * The payload is stored in Domain.canonical form. A repeated (kind, id) pair breaks the
     * primary key and becomes duplicate_snapshot_identity.
     */
    private fun insert(kind: String, id: String, value: JsonObject) {
        try {
            db.insertOrThrow("records", null, ContentValues().apply {
                put("kind", kind); put("id", id); put("payload", Domain.canonical(value))
            })
        } catch (_: SQLiteConstraintException) { throw SnapshotGraphException("duplicate_snapshot_identity") }
    }
    /**
     * Returns the stored payload parsed back into an object, or null when no record matches.
     */
    private fun row(kind: String, id: String): JsonObject? =
        db.rawQuery("SELECT payload FROM records WHERE kind=? AND id=?", arrayOf(kind,id)).use {
            if (it.moveToFirst()) Json.parseToJsonElement(it.getString(0)).jsonObject else null
        }
    /**
     * INSERT OR IGNORE makes repeated references to the same target collapse into one row.
     */
    private fun reference(kind: String, id: String) = db.execSQL("INSERT OR IGNORE INTO refs VALUES(?,?)", arrayOf(kind,id))

    fun stage(kind: String, raw: JsonElement) {
        val item = SnapshotRecordNormalizer.normalize(kind, raw)
        // The id field depends on kind, so "tag" reads tagId. Any kind other than memo, revision
        // or tag is read as an asset.
        val id = SnapshotRecordNormalizer.string(item.getValue(when (kind) { "memo" -> "memoId"; "revision" -> "revisionId"; "tag" -> "tagId"; else -> "assetId" }))
        insert(kind, id, item)
        when (kind) {
            "memo" -> stageReferences(item, kind)
            "tag" -> {
                stageReferences(item, kind)
                val parent = item.getValue("parentId").takeUnless { it is JsonNull }?.let { SnapshotRecordNormalizer.string(it) }
                // A tag is active (1) only when archivedAt is JSON null. A repeated tag id was
                // already rejected by insert, so a constraint failure here comes from
                // sibling_names.
                try { db.execSQL("INSERT INTO tags VALUES(?,?,?,?)", arrayOf(id,parent,SnapshotRecordNormalizer.string(item.getValue("name")),if (item.getValue("archivedAt") is JsonNull) 1 else 0)) }
                catch (_: SQLiteConstraintException) { throw SnapshotGraphException("duplicate_tag_name") }
            }
            "asset" -> db.execSQL("INSERT INTO assets VALUES(?,?,?)", arrayOf(id,SnapshotRecordNormalizer.string(item.getValue("sha256")),SnapshotRecordNormalizer.number(item.getValue("byteLength"))))
            "revision" -> {
                val objectType = SnapshotRecordNormalizer.string(item.getValue("objectType"))
                val objectId = SnapshotRecordNormalizer.string(item.getValue("objectId"))
                // A revision's references come from its completeState, filed under objectType,
                // along with the revised object itself. createdTime, and conflictOrigin for memos,
                // are kept in canonical form so validateGraph can compare them.
                val state = item.getValue("completeState").jsonObject
                stageReferences(state, objectType)
                reference(objectType, objectId)
                val parent = item.getValue("parentRevision").takeUnless { it is JsonNull }?.let { SnapshotRecordNormalizer.string(it) }
                db.execSQL("INSERT INTO history(id,kind,object_id,parent,created,origin) VALUES(?,?,?,?,?,?)", arrayOf(id,objectType,objectId,parent,Domain.canonical(state.getValue("createdTime")),if (objectType=="memo") Domain.canonical(state.getValue("conflictOrigin")) else null))
            }
        }
    }

    private fun stageReferences(item: JsonObject, kind: String) {
        // Every kind other than memo is handled as if it had a parentId.
        if (kind == "memo") {
            item.getValue("tagIds").jsonArray.forEach { reference("tag", SnapshotRecordNormalizer.string(it)) }
            item.getValue("attachmentIds").jsonArray.forEach { reference("asset", SnapshotRecordNormalizer.string(it)) }
            item.getValue("conflictOrigin").takeUnless { it is JsonNull}?.let { reference("memo", SnapshotRecordNormalizer.string(it.jsonObject.getValue("sourceMemoId"))) }
        } else item.getValue("parentId").takeUnless { it is JsonNull }?.let { reference("tag", SnapshotRecordNormalizer.string(it)) }
    }

    fun validateGraph(checkCancelled: () -> Unit) {
        // An active tag must not sit under an archived parent.
        db.rawQuery("SELECT 1 FROM tags t JOIN tags p ON p.id=t.parent WHERE t.active=1 AND p.active=0 LIMIT 1",null).use { graphCheck(!it.moveToFirst(), "archived_parent_tag") }
        // Walks each tag's parent chain. Example: A→B→A fails on the second add of A with
        // tag_cycle, and a chain of 17 tags fails with tag_depth_exceeded. A parent id with no tag
        // row ends the walk.
        db.rawQuery("SELECT id FROM tags",null).use { all -> while (all.moveToNext()) { checkCancelled(); var current: String? = all.getString(0); val seen = mutableSetOf<String>(); while (current != null) { var parent: String? = null; db.rawQuery("SELECT parent FROM tags WHERE id=?", arrayOf(current)).use { if (it.moveToFirst()) parent = it.getString(0) }; graphCheck(seen.add(current), "tag_cycle"); graphCheck(seen.size<=16, "tag_depth_exceeded"); current = parent } } }
        // Each history row must match the current record of its object. Rows whose object has no
        // record are skipped.
        db.rawQuery("SELECT kind,object_id,created,origin FROM history",null).use { history -> while (history.moveToNext()) { checkCancelled(); val kind = history.getString(0); val id = history.getString(1); val state = row(kind,id) ?: continue; graphCheck(history.getString(2)==Domain.canonical(state.getValue("createdTime")), "history_created_time_mismatch"); if (kind=="memo") graphCheck(history.getString(3)==Domain.canonical(state.getValue("conflictOrigin")), "history_origin_mismatch") } }
        // A revision's parent must describe the same kind and object.
        db.rawQuery("SELECT 1 FROM history h JOIN history p ON p.id=h.parent WHERE p.kind<>h.kind OR p.object_id<>h.object_id LIMIT 1",null).use { graphCheck(!it.moveToFirst(), "history_parent_mismatch") }
        // Without IF NOT EXISTS, a second call to validateGraph on the same instance throws here.
        db.execSQL("CREATE INDEX history_visit ON history(visited)")
        // visited: 0 = unseen, 1 = on the current parent chain, 2 = already checked
        while (true) {
            var current: String? = null
            // Starts a new walk from any revision not yet seen; the loop ends once every row has
            // been reached.
            db.rawQuery("SELECT id FROM history WHERE visited=0 LIMIT 1",null).use { if (it.moveToFirst()) current=it.getString(0) }
            if (current == null) break
            while (current != null) {
                // a missing row ends the walk like an already checked one
                checkCancelled(); var parent: String? = null; var state = 2
                db.rawQuery("SELECT parent,visited FROM history WHERE id=?",arrayOf(current)).use { if (!it.moveToFirst()) return@use; parent=it.getString(0); state=it.getInt(1) }
                if (state==2) break
                // A row already marked 1 is on the chain being walked, so the chain loops back on
                // itself.
                graphCheck(state!=1, "history_cycle")
                db.execSQL("UPDATE history SET visited=1 WHERE id=?", arrayOf(current)); current=parent
            }
            // Marks the finished chain as checked, so each row is walked only once. Example: after
            // R3→R2→R1 is done, a walk from R4→R2 stops at R2.
            db.execSQL("UPDATE history SET visited=2 WHERE visited=1")
        }
    }
}

/**
 * Throws SnapshotGraphException carrying code when ok is false.
 */
internal fun graphCheck(ok: Boolean, code: String) { if (!ok) throw SnapshotGraphException(code) }
