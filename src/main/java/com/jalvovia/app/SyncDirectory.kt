package com.jalvovia.app

import android.system.Os
import android.system.OsConstants
import java.io.File

/**
 * Syncs the directory itself, so renames and new entries in it are durable.
 */
internal fun syncDirectory(directory: File) {
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}
