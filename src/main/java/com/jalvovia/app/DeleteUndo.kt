/*
 * Immutable value pairing a deleted memo's id with its store identity, deletion time and
 * generation.
 */
package com.jalvovia.app

import com.jalvovia.domain.ContentTime

internal data class DeleteUndo(
    val identity: StoreProfiles.Identity,
    val memoId: String,
    val deletedAt: ContentTime,
    val generation: Long,
)
