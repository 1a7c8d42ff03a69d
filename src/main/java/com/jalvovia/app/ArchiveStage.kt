/*
 * Stages an archive's contents in an SQLite file: records keyed by kind and id with canonical JSON
 * payloads, de-duplicated references, and de-duplicated missing-object reports. The schema is
 * created idempotently whenever the object is built, so reopening the same file keeps its rows.
 * Callers insert records and register references and missing reports, then read back counts,
 * single rows or id-ordered scans; close releases the database handle.
 */
package com.jalvovia.app

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import com.jalvovia.domain.Domain
import java.io.Closeable
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** SQLite-backed staging area for records, references and missing objects of an archive. */
class ArchiveStage(val file: File) : Closeable {
    val db = SQLiteDatabase.openOrCreateDatabase(file, null).apply {
        // synchronous=FULL makes each commit wait until the file has reached storage.
        execSQL("PRAGMA synchronous=FULL")
        execSQL("CREATE TABLE IF NOT EXISTS records(kind TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(kind,id))")
        execSQL("CREATE TABLE IF NOT EXISTS manifest_files(path TEXT PRIMARY KEY,size INTEGER NOT NULL,hash TEXT NOT NULL)")
        execSQL("CREATE TABLE IF NOT EXISTS missing_declared(position INTEGER PRIMARY KEY,payload TEXT NOT NULL)")
        execSQL("CREATE TABLE IF NOT EXISTS missing_actual(payload TEXT PRIMARY KEY)")
        execSQL("CREATE TABLE IF NOT EXISTS refs(kind TEXT NOT NULL,id TEXT NOT NULL,PRIMARY KEY(kind,id))")
        execSQL("CREATE TABLE IF NOT EXISTS tags(id TEXT PRIMARY KEY,parent TEXT,name TEXT NOT NULL,active INTEGER NOT NULL)")
        // COALESCE puts every parentless tag in one group, because a plain unique index treats
        // NULL parents as distinct; only rows with active=1 are constrained, so inactive tags may
        // repeat a sibling's name.
        execSQL("CREATE UNIQUE INDEX IF NOT EXISTS sibling_names ON tags(COALESCE(parent,''),name) WHERE active=1")
        execSQL("CREATE TABLE IF NOT EXISTS history(id TEXT PRIMARY KEY,kind TEXT NOT NULL,object_id TEXT NOT NULL,parent TEXT,created TEXT NOT NULL,origin TEXT,visited INTEGER NOT NULL DEFAULT 0)")
        execSQL("CREATE TABLE IF NOT EXISTS assets(id TEXT PRIMARY KEY,hash TEXT NOT NULL,size INTEGER NOT NULL)")
        execSQL("CREATE INDEX IF NOT EXISTS asset_hash ON assets(hash,size)")
    }

    /**
     * The payload is stored in Domain.canonical form, and the (kind,id) primary key turns a second
     * insert of the same pair, e.g. ("memo","a") twice, into
     * ArchiveException("duplicate_archive_identity") instead of a raw SQLite error.
     */
    fun insert(kind: String, id: String, value: JsonObject) {
        try {
            db.insertOrThrow("records", null, ContentValues().apply {
                put("kind", kind)
                put("id", id)
                put("payload", Domain.canonical(value))
            })
        } catch (_: SQLiteConstraintException) {
            throw ArchiveException("duplicate_archive_identity")
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst needs no check; a kind with no
     * records gives 0.
     */
    fun count(kind: String): Int = db.rawQuery(
        "SELECT COUNT(*) FROM records WHERE kind=?", arrayOf(kind)
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Maps the plural summary keys onto the singular kinds stored in records.
     */
    fun counts(): JsonObject = buildJsonObject {
        put("memos", count("memo"))
        put("tags", count("tag"))
        put("revisions", count("revision"))
        put("assets", count("asset"))
    }

    fun row(kind: String, id: String): JsonObject? = db.rawQuery(
        "SELECT payload FROM records WHERE kind=? AND id=?", arrayOf(kind, id)
    ).use { cursor -> if (cursor.moveToFirst()) Json.parseToJsonElement(cursor.getString(0)).jsonObject else null }

    fun has(kind: String, id: String): Boolean = db.rawQuery(
        "SELECT 1 FROM records WHERE kind=? AND id=?", arrayOf(kind, id)
    ).use { it.moveToFirst() }

    /**
     * Both scans visit rows in id order; each parses payloads into JsonObject, while payloads
     * hands over the stored canonical text unparsed.
     */
    fun each(kind: String, block: (JsonObject) -> Unit) = db.rawQuery(
        "SELECT payload FROM records WHERE kind=? ORDER BY id", arrayOf(kind)
    ).use { cursor -> while (cursor.moveToNext()) block(Json.parseToJsonElement(cursor.getString(0)).jsonObject) }

    fun payloads(kind: String, block: (String) -> Unit) = db.rawQuery(
        "SELECT payload FROM records WHERE kind=? ORDER BY id", arrayOf(kind)
    ).use { cursor -> while (cursor.moveToNext()) block(cursor.getString(0)) }

    /**
     * INSERT OR IGNORE keeps a single refs row per (kind,id), however often it is referenced.
     */
    fun reference(kind: String, id: String) {
        db.execSQL("INSERT OR IGNORE INTO refs VALUES(?,?)", arrayOf(kind, id))
    }

    fun missing(
        kind: String,
        id: String,
        reason: String = "referenced_object_missing",
        path: String? = null,
    ) = missing(buildJsonObject {
        put("kind", kind)
        put("id", id)
        put("reason", reason)
        // path is added only when non-null.
        if (path != null) put("path", path)
    })

    /**
     * Rows are de-duplicated by the whole canonical payload, so the same kind and id reported with
     * a different reason or path are stored as separate entries.
     */
    fun missing(value: JsonObject) {
        db.execSQL("INSERT OR IGNORE INTO missing_actual VALUES(?)", arrayOf(Domain.canonical(value)))
    }

    override fun close() = db.close()
}
