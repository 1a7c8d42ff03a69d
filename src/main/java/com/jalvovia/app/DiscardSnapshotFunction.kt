/*
 * Wraps SyncStore.discardSnapshot as a (SQLiteDatabase) -> Unit function object bound to one
 * store.
 */
package com.jalvovia.app

import android.database.sqlite.SQLiteDatabase

// Function reference to SyncStore.discardSnapshot.
internal class DiscardSnapshotFunction(private val receiver: SyncStore) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) = receiver.discardSnapshot(database)
}
