/*
 * Converts a ConflictOrigin to and from a flat JSON object, and works only with kotlinx Json
 * because it casts the encoder and decoder to their JSON types. Writing validates the value first,
 * always emits the four string fields, and adds the three optional fields only when they are
 * non-null. The two time fields go through Domain.json, so ContentTimeSerializer handles them.
 * Reading checks the key set, requires each text field to be a JSON string, decodes the times
 * through the same Json instance, and validates the result before returning it.
 */
package com.jalvovia.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ConflictOriginSerializer : KSerializer<ConflictOrigin> {
    override val descriptor = buildClassSerialDescriptor("ConflictOrigin")

    override fun serialize(encoder: Encoder, value: ConflictOrigin) {
        value.validate()
        // For any non-JSON format this cast throws ClassCastException before anything is written.
        encoder as JsonEncoder
        encoder.encodeJsonElement(buildJsonObject {
            put("sourceMemoId", value.sourceMemoId)
            put("sourceRevision", value.sourceRevision)
            put("mutationId", value.mutationId)
            put("detectedAt", value.detectedAt)
            // Null optional fields are omitted rather than written as JSON null, so on read they
            // show up as absent keys.
            value.sourceCreatedTime?.let { put("sourceCreatedTime", Domain.json.encodeToJsonElement(it)) }
            value.sourceModifiedTime?.let { put("sourceModifiedTime", Domain.json.encodeToJsonElement(it)) }
            value.kind?.let { put("kind", it) }
        })
    }

    override fun deserialize(decoder: Decoder): ConflictOrigin {
        val obj = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        val required = setOf("sourceMemoId","sourceRevision","mutationId","detectedAt")
        val optional = setOf("sourceCreatedTime","sourceModifiedTime","kind")
        // All required keys must be present and no keys outside the known set are allowed.
        require(obj.keys.containsAll(required) && obj.keys.all { it in required + optional }) { "INVALID_CONFLICT_ORIGIN" }
        // A key that is present but set to null still fails. For "kind", the string check rejects
        // JsonNull. For the times, ContentTimeSerializer cannot take the null as an object.
        return ConflictOrigin(
            obj.string("sourceMemoId"), obj.string("sourceRevision"), obj.string("mutationId"), obj.string("detectedAt"),
            obj.time("sourceCreatedTime"), obj.time("sourceModifiedTime"), if ("kind" in obj) obj.string("kind") else null,
        ).validate()
    }
    private fun JsonObject.string(name: String): String {
        // Absent keys cannot reach getValue here, because the required set was checked first. A
        // number such as {"sourceRevision": 3} is rejected even though its content would read "3".
        val value = getValue(name).jsonPrimitive
        require(value.isString) { "INVALID_CONFLICT_ORIGIN" }
        return value.content
    }
    private fun JsonObject.time(name: String): ContentTime? = if (name in this) Domain.json.decodeFromJsonElement<ContentTime>(getValue(name)) else null
}
