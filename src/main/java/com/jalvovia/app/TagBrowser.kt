/*
 * Turns tags into list rows. Paths are computed for every tag, archived ones included, before
 * archived tags are dropped. Missing counts become 0, and rows are kept when their path contains
 * the trimmed query, ignoring case. Rows are then sorted in the chosen order.
 */
package com.jalvovia.app

import com.jalvovia.domain.Domain
import com.jalvovia.domain.Tag

fun browseTags(
    tags: List<Tag>,
    counts: Map<String, Int>,
    query: String = "",
    sort: TagSort = TagSort.NAME_ASC,
): List<TagRow> {
    // Build each full path once, then derive rows from it.
    val paths = tags.associate { it.tagId to Domain.tagPath(it.tagId, tags) }
    val nameOrder = compareBy<TagRow> { it.path }.thenBy { it.tag.tagId }
    // The count orders fall back to path and then tag id; NAME_DESC reverses the whole name order,
    // including the tag id tiebreak.
    val ordering = when (sort) {
        TagSort.NAME_ASC -> nameOrder
        TagSort.NAME_DESC -> nameOrder.reversed()
        TagSort.COUNT_DESC -> compareByDescending<TagRow> { it.count }.then(nameOrder)
        TagSort.COUNT_ASC -> compareBy<TagRow> { it.count }.then(nameOrder)
    }
    return tags.filter { it.archivedAt == null }
        .map { tag -> TagRow(tag, paths.getValue(tag.tagId), counts[tag.tagId] ?: 0) }
        .filter { it.path.contains(query.trim(), ignoreCase = true) }
        .sortedWith(ordering)
}
