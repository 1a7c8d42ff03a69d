/*
 * Reads and writes ContentTime as a JSON object with string fields instant, offset and an optional
 * zone. It casts to the Json encoder and decoder, so it works only under kotlinx Json. Writing
 * validates first and leaves out a null zone. Reading rejects keys outside those three, requires
 * string primitives, and returns only a validated value.
 */
package com.jalvovia.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ContentTimeSerializer : KSerializer<ContentTime> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ContentTime") {
        // serialize and deserialize work on JsonElement directly, so this descriptor only declares
        // the shape to the framework.
        element<String>("instant"); element<String>("offset"); element<String>("zone", isOptional = true)
    }
    override fun serialize(encoder: Encoder, value: ContentTime) {
        value.validate()
        encoder as JsonEncoder
        encoder.encodeJsonElement(buildJsonObject {
            put("instant", value.instant); put("offset", value.offset); value.zone?.let { put("zone", it) }
        })
    }
    override fun deserialize(decoder: Decoder): ContentTime {
        val obj = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A missing instant or offset is caught later by getValue as NoSuchElementException, not
        // by this message.
        require(obj.keys.all { it in setOf("instant", "offset", "zone") }) { "UNKNOWN_CONTENT_TIME_FIELD" }
        return ContentTime(
            obj.string("instant"),
            obj.string("offset"),
            if ("zone" in obj) obj.string("zone") else null,
        ).validate()
    }
    private fun JsonObject.string(name: String): String {
        val value = getValue(name).jsonPrimitive
        // An explicit "zone": null fails here, because JsonNull is not a string.
        require(value.isString) { "INVALID_CONTENT_TIME" }
        return value.content
    }
}
