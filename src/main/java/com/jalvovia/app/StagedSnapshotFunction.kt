/*
 * Wraps SyncStore.staged as a function object that returns the staged BoundedSnapshot, or null,
 * for a given database.
 */
package com.jalvovia.app

import android.database.sqlite.SQLiteDatabase

// Function reference to SyncStore.staged.
internal class StagedSnapshotFunction(private val receiver: SyncStore) : (SQLiteDatabase) -> BoundedSnapshot? {
    override fun invoke(database: SQLiteDatabase): BoundedSnapshot? = receiver.staged(database)
}
