/*
 * Exposes fields of an already-parsed manifest and reads the staged file through ArchiveStage,
 * opening a fresh stage for each call. canonicalDigest hashes payloads in streaming order as one
 * bracketed, comma-separated array.
 */
package com.jalvovia.app

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class VerifiedArchive(
    val manifest: JsonObject,
    val stageFile: File,
    val files: Map<String, File>,
) {
    /**
     * getValue throws when "complete" is absent, and boolean throws when the value isn't a JSON
     * boolean.
     */
    val complete: Boolean get() = manifest.getValue("complete").jsonPrimitive.boolean
    val counts: JsonObject get() = manifest.getValue("counts").jsonObject

    fun each(kind: String, block: (JsonObject) -> Unit) {
        // use closes the stage even if block throws.
        ArchiveStage(stageFile).use { stage ->
            stage.each(kind, block)
        }
    }

    // SHA-256 over the payloads of the given kind, laid out as a JSON array.
    fun canonicalDigest(kind: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update('['.code.toByte())
        var first = true
        ArchiveStage(stageFile).use { stage ->
            stage.payloads(kind) { payload ->
                if (!first) digest.update(','.code.toByte())
                first = false
                digest.update(payload.toByteArray(Charsets.UTF_8))
            }
        }
        digest.update(']'.code.toByte())
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
