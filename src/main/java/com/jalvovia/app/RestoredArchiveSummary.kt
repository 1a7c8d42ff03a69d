/*
 * Pairs a restored manifest with per-type canonical digests; counts and complete reread the
 * manifest on each access and throw if their keys are missing.
 */
package com.jalvovia.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class RestoredArchiveSummary(
    val manifest: JsonObject,
    val canonicalDigests: Map<String, String>
) {
    val counts: JsonObject
        get() = manifest.getValue("counts").jsonObject
    val complete: Boolean
        get() = manifest.getValue("complete").jsonPrimitive.boolean
}
