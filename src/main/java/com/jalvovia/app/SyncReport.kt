/*
 * An immutable value holding a pending count, error strings, and uploaded and downloaded counts.
 */
package com.jalvovia.app

data class SyncReport(val pending: Int, val errors: List<String>, val uploaded: Int, val downloaded: Int)
