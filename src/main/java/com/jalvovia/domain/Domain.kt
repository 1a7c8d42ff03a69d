package com.jalvovia.domain

/**
 * Const values are inlined into callers, so changing them needs those recompiled.
 */
const val SCHEMA_VERSION = 5
const val SYNC_PROTOCOL = "jalvovia-sync/1"
