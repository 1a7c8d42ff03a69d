/*
 * Saves a draft built from shared text, then stores the draft as the workspace, returning the save
 * receipt or null.
 */
package com.jalvovia.app

internal class EditorModelShareReceiptTask(
    private val share: PendingSharedText?,
    private val draft: EditorDraft?,
    private val model: EditorModel,
    private val memoGenerations: Map<String, Long>,
) {

    suspend operator fun invoke(): SaveReceipt? {
        // A receipt is made only when both share and draft exist; memoGenerations' entry for the
        // memo, if any, replaces the draft's expected generation.
        val receipt = if (share != null && draft != null) {
            model.store.saveDraft(
                draft.copy(
                    expectedGeneration = memoGenerations[draft.memoId] ?: draft.expectedGeneration,
                ),
            )
        } else {
            null
        }
        // The workspace is saved for any draft, even without a share.
        if (draft != null) model.store.saveWorkspace(draft)
        return receipt
    }
}
