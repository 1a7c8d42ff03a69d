/*
 * Saves the draft and, only if its memo matches the interrupted workspace, rewrites the workspace;
 * returns the save receipt.
 */
package com.jalvovia.app

internal suspend fun saveRecoveredDraft(
    model: EditorModel,
    draft: EditorDraft,
    interruptedWorkspaceMemoId: String?
): SaveReceipt {
    val receipt = model.store.saveDraft(draft)
    if (interruptedWorkspaceMemoId == draft.memoId) model.store.saveWorkspace(draft)
    return receipt
}
