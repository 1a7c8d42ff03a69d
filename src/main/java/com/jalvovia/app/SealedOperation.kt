package com.jalvovia.app

import kotlinx.serialization.json.JsonObject

/**
 * A sealed mutation: its stored envelope and the fingerprint a receipt must echo.
 */
data class SealedOperation(val envelope: JsonObject, val fingerprint: String)
