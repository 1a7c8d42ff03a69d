package com.jalvovia.app

import com.jalvovia.domain.ConflictOrigin
import com.jalvovia.domain.ConflictOriginSerializer
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.ContentTimeSerializer
import com.jalvovia.domain.Domain
import kotlinx.serialization.Serializable

/** Unsaved composer state. */
@Serializable
data class EditorDraft(
    val memoId: String = Domain.id("m"),
    val text: String = "",
    val tagIds: List<String> = emptyList(),
    val attachmentIds: List<String> = emptyList(),
    val sequence: Long = 0,
    val folded: Boolean = false,
    @Serializable(with = ContentTimeSerializer::class)
    val editedTime: ContentTime = ContentTime.now(),
    val expectedGeneration: Long? = null,
    val baseRevision: String? = null,
    @Serializable(with = ConflictOriginSerializer::class)
    val conflictOrigin: ConflictOrigin? = null,
)
