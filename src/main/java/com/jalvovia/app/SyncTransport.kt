/*
 * Declares the network calls sync needs: raw byte downloads, JSON requests with an optional body,
 * and typed uploads.
 */
package com.jalvovia.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

interface SyncTransport {
    fun download(path: String): ByteArray
    fun request(method: String, path: String, body: JsonElement? = null): JsonObject
    fun upload(path: String, bytes: ByteArray, mediaType: String)
}
