package com.jalvovia.app

/** Everything the screen shows; EditorModel is the only writer. */
data class ScreenState(
    val loaded: Boolean = false,
    val editor: EditorDraft? = null,
    val snapshot: LocalSnapshot = LocalSnapshot(emptyList(), emptyList(), emptyList(), 0),
    val saveStatus: String = "正在读取记录",
    val error: String? = null,
    val cloudUser: String? = null,
    val entrySwitching: Boolean = false,
    val entryMessage: String? = null,
    val pendingShares: List<PendingSharedText> = emptyList(),
    val tagsVisible: Boolean = false,
    val tagAttachMemoId: String? = null,
    val tagForm: TagForm = TagForm(),
    val tagSaving: Boolean = false,
    val tagError: String? = null,
    val confirmCode: String? = null,
    val message: String? = null,
)
