/*
 * Keeps memos, tags and attachment records in a local SQLite database and records each local
 * change as a pending sync draft. Writes go to base tables such as memos and tags, while reads go
 * through the effective_ views, which onOpen re-ensures on every open. Each public mutator runs
 * inside one non-exclusive transaction and is synchronized on the store. A save updates the memo
 * row, may retain the prior version in revisions, then upserts a local_drafts row through
 * markDirty. The single workspace row holds the editor state that editorFor and saveDraft
 * exchange.
 */
package com.jalvovia.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalvovia.domain.Attachment
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.Domain.hasMemoContent
import com.jalvovia.domain.Domain.json
import com.jalvovia.domain.Domain.normalizeTagName
import com.jalvovia.domain.Domain.validateMemo
import com.jalvovia.domain.Domain.validateTags
import com.jalvovia.domain.Memo
import com.jalvovia.domain.Tag
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Opens schema version 4, with PreserveDatabase as the open helper's database error handler.
 */
class LocalStore(
    context: Context,
    name: String = "jalvovia.sqlite",
    val profileId: String = "legacy",
    val attachmentDirectory: File = File(context.filesDir, "attachments"),
) :
    SQLiteOpenHelper(context, name, null, 4, PreserveDatabase) {
    internal val appContext: Context = context.applicationContext

    /**
     * The file header is checked here, before any connection is opened.
     */
    init {
        // Relative names resolve to the app's database directory.
        PreserveDatabase.checkHeader(if (File(name).isAbsolute) File(name) else context.getDatabasePath(name))
        // Must be set before the first getReadableDatabase or getWritableDatabase call so that the
        // first connection already uses write-ahead logging.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Only the presence of the checkpoint key matters here; its stored value is never read.
     */
    @Synchronized fun restoredLocalOnly() = readableDatabase.rawQuery("SELECT 1 FROM checkpoint WHERE key='restored-local-only'", null).use(Cursor::moveToFirst)
    @Synchronized fun repositoryReviewRequired() = readableDatabase.rawQuery("SELECT 1 FROM checkpoint WHERE key='github-repository-review-required'", null).use(Cursor::moveToFirst)
    /**
     * INSERT OR REPLACE keeps one row per key, and the value records when the flag was last
     * raised.
     */
    @Synchronized fun requireRepositoryReview() {
        val database=writableDatabase
        database.beginTransactionNonExclusive()
        try{
            database.execSQL(
                "INSERT OR REPLACE INTO checkpoint VALUES('github-repository-review-required',?)",
                arrayOf(java.time.Instant.now().toString()),
            )
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }
    @Synchronized fun clearRepositoryReview() {
        val database=writableDatabase
        database.beginTransactionNonExclusive()
        try{
            database.execSQL("DELETE FROM checkpoint WHERE key='github-repository-review-required'")
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    /**
     * onConfigure runs on every connection before onCreate or onUpgrade, so foreign keys and FULL
     * syncing apply to schema work as well.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true); db.execSQL("PRAGMA synchronous=FULL") }
    /**
     * Runs after create or upgrade on each open, so indexes and the effective_ views exist before
     * any query in this class.
     */
    override fun onOpen(db: SQLiteDatabase) { super.onOpen(db); ConfirmedSchema.indexes(db); ConfirmedSchema.ensureViews(db) }

    override fun onCreate(db: SQLiteDatabase) {
        // Payload columns hold JSON-encoded domain objects; memos.sequence is the local generation
        // that saveDraft, setDeleted and undoDelete compare and advance.
        db.execSQL("CREATE TABLE memos(id TEXT PRIMARY KEY, payload TEXT NOT NULL, sequence INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE tags(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE assets(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE revisions(id TEXT PRIMARY KEY, object_id TEXT NOT NULL, object_type TEXT NOT NULL, payload TEXT NOT NULL, recorded_at TEXT NOT NULL, reason TEXT NOT NULL)")
        db.execSQL("CREATE INDEX revisions_object ON revisions(object_id, recorded_at)")
        db.execSQL("CREATE TABLE local_drafts(object_id TEXT PRIMARY KEY, object_type TEXT NOT NULL, base_revision TEXT, payload TEXT NOT NULL, local_sequence INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE remote_shadow(object_id TEXT PRIMARY KEY, revision TEXT NOT NULL, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE sealed_operations(mutation_id TEXT PRIMARY KEY, object_id TEXT NOT NULL UNIQUE, fingerprint TEXT NOT NULL, envelope TEXT NOT NULL)")
        db.execSQL("CREATE TABLE receipts(mutation_id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE checkpoint(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // CHECK(id = 1) allows at most one workspace row, which replaceWorkspace relies on.
        db.execSQL("CREATE TABLE workspace(id INTEGER PRIMARY KEY CHECK(id = 1), payload TEXT NOT NULL)")
        createSyncTables(db)
        ConfirmedSchema.create(db)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // From version 1, the sync tables and the confirmed schema are created; from 2, only the
        // confirmed schema; from 3, only the JSON projections are migrated.
        require(oldVersion in 1..3 && newVersion == 4); if (oldVersion == 1) createSyncTables(db)
        if (oldVersion < 3) ConfirmedSchema.create(db) else ConfirmedSchema.migrateJsonProjections(db)
    }
    private fun createSyncTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE shadow_sequences(object_id TEXT PRIMARY KEY, sequence INTEGER NOT NULL, kind TEXT NOT NULL)")
        db.execSQL("CREATE TABLE sync_errors(object_id TEXT PRIMARY KEY, code TEXT NOT NULL, generation INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE cloud_records(kind TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,sequence INTEGER NOT NULL,PRIMARY KEY(kind,id))")
        db.execSQL("CREATE TABLE uploaded_assets(id TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE uploaded_history(id TEXT PRIMARY KEY)")
    }

    /**
     * Commits only if the block returns normally; a thrown exception ends the transaction without
     * marking it successful, so it rolls back.
     */
    private inline fun <reified T> SQLiteDatabase.transaction(block: SQLiteDatabase.() -> T): T { beginTransactionNonExclusive(); return try { block().also { setTransactionSuccessful() } } finally { endTransaction() } }

    /**
     * memos, tags and revisions are read through their effective_ views; any other name, such as
     * assets, is read directly from its table.
     */
    private inline fun <reified T> rows(db: SQLiteDatabase, table: String): List<T> =
        db.rawQuery("SELECT payload FROM ${if (table in setOf("memos","tags","revisions")) "effective_$table" else table}", null).use {
            buildList { while (it.moveToNext()) add(json.decodeFromString<T>(it.getString(0))) }
        }
    /**
     * Returns null when the effective view has no row for the id.
     */
    private fun memo(db: SQLiteDatabase, id: String): Memo? = db.rawQuery("SELECT payload FROM effective_memos WHERE id = ?", arrayOf(id)).use { if (it.moveToFirst()) json.decodeFromString(it.getString(0)) else null }

    /**
     * All reads share one transaction, so the memo list, tag list, pending set and counts describe
     * the same database state.
     */
    @Synchronized
    fun snapshot(): LocalSnapshot = readableDatabase.transaction {
        val tags=rows<Tag>(this,"tags"); val memos=rows<Memo>(this,"memos")
        val pending=linkedSetOf<String>(); val failed=linkedSetOf<String>()
        // An object is pending if it has a memo draft or a sealed operation; the UNION lists each
        // id once, and it counts as failed when a sync_errors row exists for it.
        rawQuery("""
            SELECT pending.object_id, errors.object_id IS NOT NULL
            FROM (
                SELECT object_id FROM local_drafts WHERE object_type='memo'
                UNION SELECT object_id FROM sealed_operations
            ) AS pending
            LEFT JOIN sync_errors AS errors ON pending.object_id=errors.object_id
        """.trimIndent(),null).use { cursor ->
            while(cursor.moveToNext()) { val id=cursor.getString(0); pending.add(id); if(cursor.getInt(1)!=0) failed.add(id) }
        }
        // Counts every draft row, tag drafts included, unlike the pending set above.
        val localDrafts=rawQuery("SELECT COUNT(*) FROM local_drafts",null).use { it.moveToFirst(); it.getInt(0) }
        LocalSnapshot(memos,tags,rows(this,"assets"),localDrafts,tagCounts(memos,tags),pending,failed)
    }

    /**
     * Counts live memos per tag, including each ancestor. For example, with tag B whose parent is
     * A, a memo tagged both A and B adds 1 to A and 1 to B, not 2 to A.
     */
    private fun tagCounts(memos: List<Memo>, tags: List<Tag>): Map<String, Int> { val byId=tags.associateBy{it.tagId}
        // Each tag stands for itself and its ancestors; a repeated id ends the walk.
        val closure=tags.associate{tag-> val chain=linkedSetOf<String>(); var current:String?=tag.tagId
            // A parent id that has no tag row is still added to the chain, and the walk stops
            // after it.
            while(current!=null&&chain.add(current)) current=byId[current]?.parentId
            tag.tagId to chain}
        // Deleted memos are skipped, and toSet counts each tag at most once per memo. Memo tag ids
        // without a tag row contribute nothing.
        return memos.filter{it.deletedAt==null}.fold(mutableMapOf<String,Int>()){o,m->m.tagIds.flatMap{closure[it].orEmpty()}.toSet().forEach{o[it]=(o[it]?:0)+1};o} }
    private fun SQLiteDatabase.readWorkspace() = rawQuery("SELECT payload FROM workspace WHERE id = 1", null).use { if (it.moveToFirst()) json.decodeFromString<EditorDraft>(it.getString(0)) else null }
    @Synchronized fun workspace() = readableDatabase.readWorkspace()
    private fun SQLiteDatabase.workspace(draft: EditorDraft) = insertOrThrow("workspace", null, ContentValues().apply { put("id", 1); put("payload", json.encodeToString(draft)) })
    /**
     * The delete comes before the insert because insertOrThrow fails if the id = 1 row already
     * exists.
     */
    private fun SQLiteDatabase.replaceWorkspace(draft: EditorDraft) { delete("workspace", "id = 1", null); workspace(draft) }

    /**
     * Saves an editor draft against the current memo and returns the stored memo, or null when a
     * new memo has no content.
     */
    @Synchronized
    fun saveDraft(draft: EditorDraft, reason: String = "edit", preserveFoldedWorkspace: Boolean = false): SaveReceipt {
        val database=writableDatabase
        database.beginTransactionNonExclusive()
        try {
            val current=memo(database, draft.memoId)
            val storedSequence=database.rawQuery("SELECT sequence FROM effective_memos WHERE id = ?", arrayOf(draft.memoId)).use{cursor->
                if(cursor.moveToFirst()) cursor.getLong(0) else -1L
            }
            // Tag and attachment lists are compared in order here, so a reordering alone counts as
            // a proposed change.
            val proposedChange=current==null || draft.sequence!=storedSequence || current.text!=draft.text ||
                current.tagIds!=draft.tagIds || current.attachmentIds!=draft.attachmentIds
            // A caller that passes expectedGeneration, as editorFor does, is rejected if another
            // write has changed the stored sequence since it was read.
            require(!proposedChange || draft.expectedGeneration==null || draft.expectedGeneration==storedSequence){"LOCAL_GENERATION_CHANGED"}
            // For example, if the stored sequence is 5, a changed draft must carry sequence 6 or
            // higher; resending sequence 5 with the same content passes as unchanged.
            require(draft.sequence>storedSequence || current==null || !proposedChange){"STALE_LOCAL_EDIT"}
            // An empty draft for a memo that does not exist yet creates no memo row, but the
            // workspace is still saved below.
            val memo=if(current==null && !hasMemoContent(draft.text, draft.attachmentIds)) null else {
                // Tag ids are compared as sets, so a draft that only reorders tags keeps the
                // current revision and is not marked dirty.
                val noop=current!=null && current.text==draft.text && current.tagIds.toSet()==draft.tagIds.toSet() && current.attachmentIds==draft.attachmentIds
                val proposed=if (noop) current!! else Memo(draft.memoId,Domain.id("local"),draft.text,draft.tagIds,draft.attachmentIds,current?.createdTime ?: draft.editedTime,draft.editedTime,current?.deletedAt,if (current!=null) current.conflictOrigin else draft.conflictOrigin)
                validateMemo(proposed, rows<Tag>(database,"tags"), rows<Attachment>(database,"assets"))
                // On a no-op, only the stored sequence advances to the draft's; no revision or
                // sync draft is written.
                if (noop) database.execSQL("INSERT OR REPLACE INTO memos VALUES(?,?,?)", arrayOf(draft.memoId, json.encodeToString(proposed), draft.sequence)) else {
                    // A restore or a save that empties previously non-empty text always retains
                    // the prior version; other edits go through the 60-second throttle in
                    // retainRevision.
                    if (current!=null) retainRevision(database, current, reason, reason == "restore" || current.text.isNotEmpty() && proposed.text.isEmpty())
                    database.insertWithOnConflict("memos", null, ContentValues().apply { put("id",proposed.memoId); put("payload",json.encodeToString(proposed)); put("sequence",draft.sequence) }, SQLiteDatabase.CONFLICT_REPLACE)
                    // The remote shadow revision is used as the base only when the caller's
                    // generation matched the stored one; otherwise the draft's own baseRevision is
                    // used.
                    val base = if (draft.expectedGeneration==storedSequence) database.rawQuery("SELECT revision FROM effective_remote_shadow WHERE object_id=?", arrayOf(proposed.memoId)).use { cursor -> if(cursor.moveToFirst()) cursor.getString(0) else draft.baseRevision } else draft.baseRevision
                    database.markDirty(proposed.memoId,"memo",json.encodeToString(proposed),draft.sequence,base)
                    // A new memo's first version is always kept as a "create" milestone.
                    if(current==null) retainRevision(database,proposed,"create",true)
                }
                proposed
            }
            val existing=database.readWorkspace()
            // A draft for a different memo never overwrites the workspace of another memo. With
            // preserveFoldedWorkspace, a folded workspace stays folded.
            if(existing==null||existing.memoId==draft.memoId) database.replaceWorkspace(if(preserveFoldedWorkspace&&existing?.folded==true) draft.copy(folded=true) else draft)
            // Success is marked before the return, so the finally block commits.
            return SaveReceipt(draft.memoId,draft.sequence,memo).also { database.setTransactionSuccessful() }
        } finally { database.endTransaction() }
    }

    private fun SQLiteDatabase.markDirty(objectId: String, kind: String, payload: String, sequence: Long, base: String? = null) {
        val values = ContentValues().apply {
            put("object_id", objectId)
            put("object_type", kind)
            put("base_revision", base)
            put("payload", payload)
            put("local_sequence", sequence)
        }
        // Once a draft row exists, only its payload and sequence change; its base_revision and
        // object_type stay as first recorded.
        if(insertWithOnConflict("local_drafts",null,values,SQLiteDatabase.CONFLICT_IGNORE)==-1L)
            execSQL("UPDATE local_drafts SET payload = ?, local_sequence = ? WHERE object_id = ?", arrayOf(payload,sequence,objectId))
        // A newer local draft supersedes failures recorded for an older generation of the
        // same object.
        delete("sync_errors", "object_id = ? AND generation < ?", arrayOf(objectId, sequence.toString()))
    }

    /**
     * Copies a memo version into revisions unless that revision id is already recorded.
     */
    private fun retainRevision(db: SQLiteDatabase, source: Memo, reason: String, forceMilestone: Boolean) {
        if (db.rawQuery("SELECT 1 FROM effective_revisions WHERE id=?", arrayOf(source.revision)).use(Cursor::moveToFirst)) return
        val latest = db.rawQuery("SELECT recorded_at FROM effective_revisions WHERE object_id = ? ORDER BY recorded_at DESC LIMIT 1", arrayOf(source.memoId))
            .use { if (it.moveToFirst()) it.getString(0) else null }
        val now = ContentTime.now().instant
        // Unforced snapshots are kept at most once per minute per memo. For example, with the
        // latest at 10:00:00, a save at 10:00:45 is skipped and one at 10:01:00 is kept.
        val milestone = forceMilestone || latest == null || java.time.Instant.parse(now).toEpochMilli() - java.time.Instant.parse(latest).toEpochMilli() >= 60_000
        if (!milestone) return
        db.insertWithOnConflict("revisions",null,ContentValues().apply {
            put("id",source.revision); put("object_id",source.memoId); put("object_type","memo")
            put("payload",json.encodeToString(source)); put("recorded_at",now); put("reason",reason)
        },SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Creates a tag with a fresh id and revision. It is validated together with all existing tags,
     * then recorded as a tag draft at sequence 1.
     */
    @Synchronized
    fun addTag(name:String, parentId:String?=null): Tag { val db=writableDatabase; db.beginTransactionNonExclusive(); try { val now=ContentTime.now(); val tag=Tag(Domain.id("t"),Domain.id("local"),normalizeTagName(name),parentId,now,now); validateTags(rows<Tag>(db,"tags")+tag)
        db.insertOrThrow("tags",null,ContentValues().apply{put("id",tag.tagId); put("payload",json.encodeToString(tag))}); db.markDirty(tag.tagId,"tag",json.encodeToString(tag),1)
        // Starts the per-tag sequence counter that updateTag advances; a plain INSERT throws if
        // the key already exists.
        db.execSQL("INSERT INTO checkpoint VALUES(?,?)", arrayOf("tag-sequence:"+tag.tagId,"1"))
        db.setTransactionSuccessful(); return tag } finally { db.endTransaction() } }

    /**
     * Renames or moves a tag if the caller saw its current revision; an unknown id throws
     * TAG_NOT_FOUND.
     */
    @Synchronized
    fun updateTag(id: String, name: String, parentId: String?, expectedRevision: String): Tag { val database=writableDatabase
        database.beginTransactionNonExclusive(); try { val tags=rows<Tag>(database,"tags"); val current=tags.singleOrNull{it.tagId==id} ?: throw IllegalStateException("TAG_NOT_FOUND")
        require(current.revision==expectedRevision){"TAG_CHANGED_REOPEN_REQUIRED"}; val normalized=normalizeTagName(name)
        // An unchanged name and parent commits nothing new and returns the current tag with its
        // revision.
        if(current.name==normalized&&current.parentId==parentId){database.setTransactionSuccessful();return current}
        val now=ContentTime.now(); val updated=current.copy(revision=Domain.id("local"),name=normalized,parentId=parentId,modifiedTime=now)
        validateTags(tags.map{if(it.tagId==id)updated else it})
        // The pre-edit version is kept in revisions whenever it is not already there, with no time
        // throttle.
        if(!database.rawQuery("SELECT 1 FROM effective_revisions WHERE id=?",arrayOf(current.revision)).use(Cursor::moveToFirst))
            database.execSQL("INSERT OR IGNORE INTO revisions VALUES(?,?,?,?,?,?)",arrayOf(current.revision,id,"tag",json.encodeToString(current),now.instant,"edit"))
        val counterKey="tag-sequence:$id"; val counter=database.rawQuery("SELECT value FROM checkpoint WHERE key=?",arrayOf(counterKey)).use{if(it.moveToFirst())it.getLong(0)else 0L}
        val draftSequence=database.rawQuery("SELECT local_sequence FROM local_drafts WHERE object_id=?",arrayOf(id)).use{if(it.moveToFirst())it.getLong(0)else 0L}
        // The sealed envelope's localSequence value must be JSON text that parses as a Long.
        val sealedSequence=database.rawQuery("SELECT envelope FROM sealed_operations WHERE object_id=?",arrayOf(id)).use{if(it.moveToFirst())(Json.parseToJsonElement(it.getString(0)) as JsonObject)["localSequence"].toString().toLong()else 0L}
        // The next sequence exceeds every one seen so far. For example, a counter of 3, draft 4
        // and sealed 2 give 5; the check rejects a sum that wraps past Long.MAX_VALUE.
        val next=maxOf(counter,draftSequence,sealedSequence)+1; check(next>0){"LOCAL_SEQUENCE_EXHAUSTED"}
        // A null base means no remote shadow is recorded for this tag.
        val base=database.rawQuery("SELECT revision FROM effective_remote_shadow WHERE object_id=?",arrayOf(id)).use{if(it.moveToFirst())it.getString(0)else null}
        database.execSQL("INSERT OR REPLACE INTO tags VALUES(?,?)",arrayOf(id,json.encodeToString(updated)))
        database.execSQL("INSERT OR REPLACE INTO checkpoint VALUES(?,?)",arrayOf(counterKey,next.toString()))
        database.markDirty(id,"tag",json.encodeToString(updated),next,base); database.setTransactionSuccessful(); return updated
        } finally { database.endTransaction() } }

    /**
     * Newest memo versions come first, and revisions recorded at the same time are ordered by id.
     */
    @Synchronized fun history(id: String): List<Memo> = readableDatabase.rawQuery("SELECT payload FROM effective_revisions WHERE object_id = ? AND object_type = 'memo' ORDER BY recorded_at DESC, id", arrayOf(id)).use { buildList { while (it.moveToNext()) add(json.decodeFromString<Memo>(it.getString(0))) } }

    @Synchronized fun setDeleted(id: String,deleted:Boolean): Memo { val database=writableDatabase; database.beginTransactionNonExclusive(); try { val result=database.setDeleted(id,deleted); database.setTransactionSuccessful(); return result } finally { database.endTransaction() } }
    /**
     * Reverses a delete only if the memo's deletion time and generation still match what the
     * caller saw; a memo that is not deleted is returned unchanged.
     */
    @Synchronized fun undoDelete(id: String,deletedAt:ContentTime,generation:Long): Memo { val database=writableDatabase; database.beginTransactionNonExclusive(); try {
        val current=memo(database,id) ?: throw IllegalStateException("MEMO_NOT_FOUND")
        val result=if(current.deletedAt==null) current else {
            // A memo returned by memo() has an effective_memos row, so moveToFirst is not checked
            // here.
            val actualGeneration=database.rawQuery("SELECT sequence FROM effective_memos WHERE id=?",arrayOf(id)).use{it.moveToFirst();it.getLong(0)}
            require(current.deletedAt==deletedAt&&actualGeneration==generation){"DELETE_CHANGED_REOPEN_REQUIRED"}
            database.setDeleted(id,false)
        }; database.setTransactionSuccessful(); return result } finally { database.endTransaction() } }
    /**
     * Shared by setDeleted and undoDelete, and runs inside the caller's transaction.
     */
    private fun SQLiteDatabase.setDeleted(id: String,deleted:Boolean): Memo { val current=memo(this,id) ?: throw IllegalStateException("MEMO_NOT_FOUND")
        // A memo already in the requested state is returned without any write.
        if ((current.deletedAt!=null)==deleted) return current
        retainRevision(this,current,if(deleted)"delete" else "undelete",true)
        val now=ContentTime.now(); val memo=current.copy(revision=Domain.id("local"),modifiedTime=now,deletedAt=if(deleted)now else null)
        // Deleting or restoring advances the stored sequence by one, so an editor opened before
        // this call fails saveDraft's generation check.
        val sequence=rawQuery("SELECT sequence FROM effective_memos WHERE id = ?", arrayOf(id)).use{
            it.moveToFirst(); it.getLong(0) } + 1
        execSQL("INSERT OR REPLACE INTO memos VALUES(?,?,?)",arrayOf(id,json.encodeToString(memo),sequence))
        val base=rawQuery("SELECT revision FROM effective_remote_shadow WHERE object_id = ?", arrayOf(id)).use{if(it.moveToFirst())it.getString(0)else null}
        markDirty(id,"memo",json.encodeToString(memo),sequence,base)
        // After a deletion, an open workspace for the same memo is folded instead of removed.
        return memo.also { if(deleted) { val draft=readWorkspace(); if(draft!=null&&draft.memoId==id) replaceWorkspace(draft.copy(folded=true)) } }
    }

    /**
     * Builds an editor draft from the effective memo; expectedGeneration carries the current
     * sequence into saveDraft's checks.
     */
    @Synchronized fun editorFor(id: String): EditorDraft { val database=readableDatabase; val memo=memo(database,id) ?: throw IllegalStateException("MEMO_NOT_FOUND")
        val sequence=database.rawQuery("SELECT sequence FROM effective_memos WHERE id = ?", arrayOf(id)).use{cursor->
            cursor.moveToFirst(); cursor.getLong(0)
        }
        // An existing draft row's base_revision wins, even when null; the remote shadow revision
        // is consulted only when no draft row exists.
        val expectedRevision = database.rawQuery("SELECT base_revision FROM local_drafts WHERE object_id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) it.getString(0) else database.rawQuery("SELECT revision FROM effective_remote_shadow WHERE object_id = ?", arrayOf(id)).use { remote -> if (remote.moveToFirst()) remote.getString(0) else null }
        }
        return EditorDraft(memo.memoId,memo.text,memo.tagIds,memo.attachmentIds,sequence,folded=false,editedTime=memo.modifiedTime,baseRevision=expectedRevision,expectedGeneration=sequence,conflictOrigin=memo.conflictOrigin)
    }
    /**
     * Unlike saveDraft, this replaces the workspace even if it holds another memo.
     */
    @Synchronized fun saveWorkspace(draft: EditorDraft) { val database=writableDatabase; database.beginTransactionNonExclusive(); try { database.replaceWorkspace(draft); database.setTransactionSuccessful() } finally { database.endTransaction() } }
    /**
     * Only assets whose byteState is "ready" are accepted. An existing asset id is left unchanged,
     * because the conflict is ignored.
     */
    @Synchronized fun addAsset(asset: Attachment) { val database=writableDatabase; database.beginTransactionNonExclusive(); try {
        require(asset.byteState=="ready"); database.insertWithOnConflict("assets",null,ContentValues().apply{put("id",asset.assetId);put("payload",json.encodeToString(asset))},SQLiteDatabase.CONFLICT_IGNORE); database.setTransactionSuccessful() }
    finally { database.endTransaction() } }
}
