/*
 * A serializable tag record with an optional parent link and archive time, whose timestamps use
 * ContentTimeSerializer.
 */
package com.jalvovia.domain

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks schemaVersion, parentId or archivedAt fills in their defaults.
 */
@Serializable
data class Tag(
    val tagId: String,
    val revision: String,
    val name: String,
    val parentId: String? = null,
    @Serializable(with = ContentTimeSerializer::class)
    val createdTime: ContentTime,
    @Serializable(with = ContentTimeSerializer::class)
    val modifiedTime: ContentTime,
    @Serializable(with = ContentTimeSerializer::class)
    val archivedAt: ContentTime? = null,
    val schemaVersion: Int = SCHEMA_VERSION,
)
