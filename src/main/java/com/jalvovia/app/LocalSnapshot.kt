/*
 * Holds local memos, tags and attachments with a pending count, per-tag counts, and pending and
 * blocked memo ids, which default to empty.
 */
package com.jalvovia.app

import com.jalvovia.domain.Attachment
import com.jalvovia.domain.Memo
import com.jalvovia.domain.Tag

data class LocalSnapshot(
    val memos: List<Memo>,
    val tags: List<Tag>,
    val assets: List<Attachment>,
    val pending: Int,
    val tagCounts: Map<String, Int> = emptyMap(),
    val pendingMemoIds: Set<String> = emptySet(),
    val blockedMemoIds: Set<String> = emptySet(),
)
