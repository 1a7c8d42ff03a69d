package com.jalvovia.app

/**
 * code is both the snapshot graph error key, such as "history_cycle", and the message.
 */
class SnapshotGraphException(val code: String) : Exception(code)
