/*
 * Shared caps for archive processing; RECORDS bounds records per array or NDJSON stream.
 */
package com.jalvovia.app

object ArchiveLimits {
    const val ZIP = 256L * 1024 * 1024
    const val EXPANDED = 512L * 1024 * 1024
    const val FILES = 60_000
    const val FILE = 64L * 1024 * 1024
    const val RECORDS = 100_000
    const val VIEWER = 32L * 1024 * 1024
}
