/*
 * Records a conflict's source memo, revision, mutation and detection time; validate checks each
 * field and returns the same instance for chaining.
 */
package com.jalvovia.domain

import kotlinx.serialization.Serializable

@Serializable(with = ConflictOriginSerializer::class)
data class ConflictOrigin(
    val sourceMemoId: String,
    val sourceRevision: String,
    val mutationId: String,
    val detectedAt: String,
    val sourceCreatedTime: ContentTime? = null,
    val sourceModifiedTime: ContentTime? = null,
    val kind: String? = null,
) {
    fun validate(): ConflictOrigin {
        Domain.identifier(sourceMemoId)
        Domain.identifier(sourceRevision)
        Domain.identifier(mutationId)
        // detectedAt is validated as a ContentTime with a fixed +00:00 offset.
        ContentTime(detectedAt, "+00:00").validate()
        // A null kind passes; other values outside the two allowed throw IllegalArgumentException.
        require(kind == null || kind in
            setOf("local_capture", "authority_stale")) { "INVALID_CONFLICT_ORIGIN" }
        sourceCreatedTime?.validate()
        sourceModifiedTime?.validate()
        return this
    }
}
