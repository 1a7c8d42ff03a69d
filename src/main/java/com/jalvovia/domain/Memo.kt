/*
 * Defines the serializable memo record, whose timestamps and conflict origin pass through custom
 * serializers.
 */
package com.jalvovia.domain

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, so data without tags, attachments,
 * deletion time, conflict origin or schemaVersion still decodes.
 */
@Serializable
data class Memo(
    val memoId: String,
    val revision: String,
    val text: String,
    val tagIds: List<String> = emptyList(),
    val attachmentIds: List<String> = emptyList(),
    @Serializable(with = ContentTimeSerializer::class)
    val createdTime: ContentTime,
    @Serializable(with = ContentTimeSerializer::class)
    val modifiedTime: ContentTime,
    @Serializable(with = ContentTimeSerializer::class)
    val deletedAt: ContentTime? = null,
    @Serializable(with = ConflictOriginSerializer::class)
    val conflictOrigin: ConflictOrigin? = null,
    val schemaVersion: Int = SCHEMA_VERSION,
)
