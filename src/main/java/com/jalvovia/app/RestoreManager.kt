/*
 * Stages a backup archive under filesDir/restore-staging as a self-contained SQLite store plus
 * attachment files. prepare copies the stream to input.zip, verifies it with ArchiveReader, writes
 * attachments named by digest, and fills a fresh LocalStore in one transaction. It then
 * checkpoints the store, removes the temporary inputs, and writes a "ready" marker before
 * returning a PreparedRestore. The cancelled callback is polled throughout, fault is called at
 * named milestones, and any throwable deletes the whole staging root. discard, discardAsync and
 * cleanupAbandonedStaging remove staging trees; the asynchronous ones share one single-thread
 * executor.
 */
package com.jalvovia.app

import android.content.ContentValues
import android.content.Context
import com.jalvovia.domain.Domain
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.Comparator
import java.util.concurrent.Executors
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RestoreManager(
    private val context: Context,
    private val persistDirectory: (File) -> Unit = ::syncDirectory
) {
    fun prepare(input: InputStream, cancelled: () -> Boolean = { false }, fault: (String) -> Unit = {}): PreparedRestore {
        val id = Domain.id("restore")
        // This runs before the try, so if mkdirs() fails (for example because the directory
        // already exists) nothing is deleted by the catch below.
        val root = File(context.filesDir, "restore-staging/$id").apply { check(mkdirs()) }
        try {
            val archive = File(root, "input.zip")
            input.use { source ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var total = 0L
                    while (true) {
                        // Cancellation is polled before every read, so a cancel stops the copy
                        // within one 64 KiB buffer.
                        archiveCheck(!cancelled(), "restore_cancelled")
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is 256 MiB. The check runs before the write, so
                        // input.zip never grows past the limit.
                        archiveCheck(total <= ArchiveLimits.ZIP, "archive_limit_exceeded")
                        output.write(buffer, 0, read)
                    }
                    // The copy is flushed to storage before ArchiveReader reads it back.
                    output.fd.sync()
                }
            }
            fault("input_copied")
            val verified = ArchiveReader(context).read(archive, File(root, "extracted"), cancelled)
            archiveCheck(verified.complete, "incomplete_archive")
            fault("validated")
            val attachments = File(root, "attachments").apply { check(mkdir()) }
            // Attachments are stored by sha256 digest, so assets sharing a digest produce one
            // file, written only the first time.
            verified.each("asset") { asset ->
                val digest = asset.getValue("sha256").jsonPrimitive.content
                archiveCheck(!cancelled(), "restore_cancelled")
                // getValue throws if the verified archive has no file for this digest; the outer
                // catch then removes the staging root.
                val source = verified.files.getValue("attachments/sha256/$digest")
                val destination = File(attachments, digest)
                if (!destination.exists()) {
                    destination.outputStream().use { output -> source.inputStream().use { it.copyTo(output, 65536) }; output.fd.sync() }
                }
            }
            // Called only after every attachment file has been written and synced.
            persistDirectory(attachments)
            fault("assets_written")
            val prepared = LocalStore(context, File(root, "jalvovia.sqlite").absolutePath, id, attachments)
            try {
                populate(prepared, verified, cancelled)
                fault("database_committed")
                // The TRUNCATE checkpoint moves WAL content into jalvovia.sqlite, so the main
                // file holds every row once the store is closed.
                prepared.writableDatabase.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
            } finally {
                prepared.close()
            }
            val summary = RestoredArchiveSummary(
                verified.manifest,
                listOf("memo", "tag", "revision", "asset").associateWith(verified::canonicalDigest)
            )
            // Only the database, the attachments directory and the marker remain after this.
            archive.delete(); File(root, "extracted").deleteRecursively()
            // The marker holds the restore id and is written after all other staging content is
            // complete.
            File(root, "ready").outputStream().use { it.write(id.toByteArray()); it.fd.sync() }
            persistDirectory(root)
            fault("ready")
            return PreparedRestore(id, root, summary)
        } catch (error: Throwable) {
            // Throwable also covers cancellation and limit failures from archiveCheck; cleanup
            // runs before the original error is rethrown.
            root.deleteRecursively()
            throw error
        }
    }

    fun discard(prepared: PreparedRestore) {
        // Refuses any directory that is not a direct child of restore-staging, so discard cannot
        // delete elsewhere.
        check(prepared.directory.parentFile == File(context.filesDir, "restore-staging"))
        prepared.directory.deleteRecursively()
    }

    fun discardAsync(prepared: PreparedRestore) {
        check(prepared.directory.parentFile == File(context.filesDir, "restore-staging"))
        cleaner.execute { removeStagingTree(prepared.directory) }
    }

    private fun populate(store: LocalStore, archive: VerifiedArchive, cancelled: () -> Boolean) {
        val database = store.writableDatabase
        database.beginTransaction()
        try {
            // A local helper shared by the three plain entity tables; it reads the id from the
            // given field name.
            fun insert(table: String, idName: String, type: String) = archive.each(type) { entity ->
                archiveCheck(!cancelled(), "restore_cancelled")
                database.insertOrThrow(table, null, ContentValues().apply {
                    put("id", entity.getValue(idName).jsonPrimitive.content)
                    put("payload", Domain.canonical(entity))
                    // Only memo rows get a sequence column, set to 0.
                    if (table == "memos") put("sequence", 0)
                })
            }
            insert("memos", "memoId", "memo")
            insert("tags", "tagId", "tag")
            insert("assets", "assetId", "asset")
            // Each revision produces two rows with the same id: one in revisions and one in
            // cloud_records with kind "revision".
            archive.each("revision") { revision ->
                archiveCheck(!cancelled(), "restore_cancelled")
                val id = revision.getValue("revisionId").jsonPrimitive.content
                database.insertOrThrow("revisions", null, ContentValues().apply {
                    put("id", id); put("object_id", revision.getValue("objectId").jsonPrimitive.content)
                    put("object_type", revision.getValue("objectType").jsonPrimitive.content)
                    put("payload", Domain.canonical(revision.getValue("completeState")))
                    put("recorded_at", revision.getValue("recordedTime").jsonObject.getValue("instant").jsonPrimitive.content)
                    put("reason", revision.getValue("reason").jsonPrimitive.content)
                })
                database.insertOrThrow("cloud_records", null, ContentValues().apply {
                    put("kind", "revision"); put("id", id); put("payload", Domain.canonical(revision)); put("sequence", 0)
                })
            }
            // Both checkpoint rows are in the same transaction, so they exist only if every insert
            // above committed.
            database.execSQL("INSERT INTO checkpoint VALUES('restored-local-only','1')")
            database.execSQL("INSERT INTO checkpoint VALUES('archive-source-vault',?)", arrayOf(archive.manifest.getValue("vaultId").jsonPrimitive.content))
            // Without this call, endTransaction rolls back everything inserted.
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    companion object {
        /**
         * One thread shared by all instances, so background deletions run one at a time.
         */
        private val cleaner = Executors.newSingleThreadExecutor()
        fun cleanupAbandonedStaging(context: Context) {
            val roots = File(context.filesDir, "restore-staging").listFiles()
                ?.filter { it.name.matches(Regex("restore_[a-f0-9]{32}")) }?.take(32).orEmpty()
            cleaner.execute { roots.forEach(::removeStagingTree) }
        }

        private fun removeStagingTree(directory: File) {
            // Reverse path order deletes children before their parent directories; any error is
            // swallowed by runCatching.
            if (directory.exists()) runCatching { Files.walk(directory.toPath()).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { path -> Files.deleteIfExists(path) } } }
        }
    }
}
