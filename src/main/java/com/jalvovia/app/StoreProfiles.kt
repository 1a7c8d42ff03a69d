/*
 * Opens the LocalStore for the active restore profile, which is recorded in a registry database
 * holding one active identity and a table of retained ones. The active identity is read once at
 * construction. open maps the id legacy to the app's default database and any other id to a
 * restored directory, caching one store per id. withActive runs work under the read lock only
 * while the expected identity is current. close takes the write lock, so it waits for running
 * blocks before closing every cached store and the registry.
 */
package com.jalvovia.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalvovia.domain.Domain
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

internal class StoreProfiles(private val context: Context) {
    data class Identity(val id: String, val generation: Long)

    /**
     * A fair lock, so a waiting close gets its turn ahead of readers that arrive later.
     */
    private val lock = ReentrantReadWriteLock(true)
    private val registry = object : SQLiteOpenHelper(
        context,
        "restore-registry.sqlite",
        null,
        1,
        PreserveDatabase,
    ) {
        override fun onConfigure(database: SQLiteDatabase) {
            database.execSQL("PRAGMA synchronous=FULL")
        }

        override fun onCreate(database: SQLiteDatabase) {
            // The CHECK allows only singleton 1, so active holds at most one row, seeded below
            // with legacy at generation 0.
            database.execSQL(
                "CREATE TABLE active(singleton INTEGER PRIMARY KEY CHECK(singleton=1), " +
                    "id TEXT NOT NULL, generation INTEGER NOT NULL)",
            )
            database.execSQL("INSERT INTO active VALUES(1,'legacy',0)")
            database.execSQL(
                "CREATE TABLE retained(id TEXT PRIMARY KEY,generation INTEGER NOT NULL)",
            )
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only version 1 is supported, so opening a registry at any other version fails.
            throw IllegalStateException("UNSUPPORTED_REGISTRY_VERSION")
        }
    }
    private val stores = mutableMapOf<String, LocalStore>()

    /**
     * In this class current is assigned only in init.
     */
    @Volatile
    private var current: Identity

    init {
        // The header check runs before the helper opens the file. If reading the row fails, the
        // registry is closed and the error rethrown, so a failed construction leaves no open
        // handle.
        PreserveDatabase.checkHeader(context.getDatabasePath("restore-registry.sqlite"))
        current = try {
            registry.readableDatabase.rawQuery(
                "SELECT id,generation FROM active WHERE singleton=1",
                null,
            ).use { cursor ->
                check(cursor.moveToFirst())
                Identity(cursor.getString(0), cursor.getLong(1))
            }
        } catch (error: Throwable) {
            runCatching { registry.close() }
            throw error
        }
    }

    fun identity() = current

    private fun directory(id: String) = File(context.filesDir, "restored/${Domain.identifier(id)}")

    private fun open(id: String): LocalStore = synchronized(stores) {
        val directory = if (id == "legacy") null else directory(id)
        val database = directory?.resolve("jalvovia.sqlite") ?: context.getDatabasePath("jalvovia.sqlite")
        if (directory != null) {
            // Restored directories are rechecked on every call, even when a store is cached. Both
            // the database file and a ready marker whose text equals the id must exist.
            if (!database.isFile) error("RETAINED_STORAGE_MISSING")
            if (!directory.resolve("ready").isFile ||
                directory.resolve("ready").readText() != id
            ) error("RESTORED_STORAGE_MISSING")
        }
        stores[id]?.let { return it }
        val attachments = directory?.resolve("attachments")
        val store = if (directory == null) LocalStore(context, profileId = id) else
            LocalStore(context, database.absolutePath, id, attachments!!)
        try {
            if (directory != null) store.readableDatabase.rawQuery(
                "PRAGMA quick_check",
                null,
            ).use { cursor ->
                if (!cursor.moveToFirst() || cursor.getString(0) != "ok") {
                    error("RESTORED_STORAGE_INVALID")
                }
            }
            stores[id] = store
            return store
        } catch (error: Throwable) {
            runCatching { store.close() }
            throw error
        }
    }

    fun store() = open(identity().id)

    /**
     * Returns identities oldest generation first.
     */
    fun retainedIdentities(): List<Identity> =
        registry.readableDatabase.rawQuery("SELECT id,generation FROM retained ORDER BY generation", null).use { cursor ->
            val identities = mutableListOf<Identity>()
            while (cursor.moveToNext()) identities.add(Identity(cursor.getString(0), cursor.getLong(1)))
            identities
        }

    fun openRetained(identity: Identity): LocalStore = open(identity.id)

    fun <T> withActive(expected: Identity, block: (LocalStore) -> T): T {
        lock.read {
            // Data-class equality means both id and generation must match the current identity.
            if (identity() != expected) error("INACTIVE_STORAGE")
            return block(open(expected.id))
        }
    }

    fun close() {
        lock.write {
            synchronized(stores) {
                stores.values.forEach(LocalStore::close)
                stores.clear()
            }
            registry.close()
        }
    }
}
