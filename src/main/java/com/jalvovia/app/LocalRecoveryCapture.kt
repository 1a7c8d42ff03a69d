package com.jalvovia.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

// Non-string integer within the JSON-safe range [0, 2^53).
fun recoveryInteger(value: JsonElement): Long {
    val primitive = value.jsonPrimitive
    // longOrNull is checked first, so a fractional or non-numeric value fails with
    // LOCAL_RECOVERY_INTEGER instead of a parse exception.
    check(!primitive.isString && primitive.longOrNull != null && primitive.long in 0 until 9_007_199_254_740_992) {
        "LOCAL_RECOVERY_INTEGER"
    }
    return primitive.long
}

fun recoveryBoolean(value: JsonElement): Boolean {
    val primitive = value.jsonPrimitive
    // Only bare true or false pass; a quoted "true" is rejected.
    return if (primitive.isString) error("LOCAL_RECOVERY_BOOLEAN") else primitive.booleanOrNull ?: error("LOCAL_RECOVERY_BOOLEAN")
}
