/*
 * Immutable memo search criteria; defaults are empty text, no tags or dates, not trash,
 * newest-modified first.
 */
package com.jalvovia.domain

data class MemoQuery(
    val text: String = "",
    val tagIds: Set<String> = emptySet(),
    val tagMatchAll: Boolean = true,
    val fromDate: String? = null,
    val throughDate: String? = null,
    val dateField: String = "created",
    val sort: MemoSort = MemoSort.MODIFIED_DESC,
    val trash: Boolean = false,
    val untagged: Boolean = false,
)
