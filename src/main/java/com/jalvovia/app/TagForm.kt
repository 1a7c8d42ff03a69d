package com.jalvovia.app

/** Tag editor form state. */
data class TagForm(
    val name: String = "",
    val parentId: String? = null,
    val tagId: String? = null,
    val revision: String? = null,
    val version: Long = 0,
) {
    /** Reset, keeping the parent, only when still at the submitted version; stale completions leave newer drafts alone. */
    fun afterSuccess(submitted: TagForm) =
        if (version == submitted.version) TagForm(parentId = parentId, version = version + 1) else this
}
