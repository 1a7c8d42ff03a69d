package com.jalvovia.app

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * getValue throws when the key is absent.
 */
private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

private fun JsonObject.number(key: String) = getValue(key).jsonPrimitive.long

/**
 * Absent keys and JSON null both yield null.
 */
private fun JsonObject.nullable(key: String) = this[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content
