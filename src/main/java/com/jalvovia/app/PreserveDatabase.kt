/*
 * Keeps a corrupt SQLite file on disk instead of letting it be replaced. checkHeader rejects any
 * existing path whose first 16 bytes are not the SQLite header. onCorruption throws rather than
 * letting the default handler delete the file.
 */
package com.jalvovia.app

import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File

object PreserveDatabase : DatabaseErrorHandler {
    fun checkHeader(file: File) {
        if (!file.exists()) return
        val header = ByteArray(16)
        // A directory yields -1 and fails the check, while a missing path already returned.
        val bytesRead = if (file.isFile) file.inputStream().use { it.read(header) } else -1
        val expected = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
        if (bytesRead != 16 || !header.contentEquals(expected)) {
            throw SQLiteException("LOCAL_STORAGE_CORRUPT_RETAINED")
        }
    }

    override fun onCorruption(dbObj: SQLiteDatabase) {
        throw SQLiteException("LOCAL_STORAGE_CORRUPT_RETAINED")
    }
}
