/*
 * Immutable value tying a restore id to its working directory and archive summary.
 */
package com.jalvovia.app

import java.io.File

data class PreparedRestore(
    val id: String,
    val directory: File,
    val archive: RestoredArchiveSummary,
)
