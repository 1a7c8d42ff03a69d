package com.jalvovia.app

internal suspend fun saveRecoveredDraft(
    model: EditorModel,
    draft: EditorDraft,
    interruptedWorkspace: kotlin.jvm.internal.Ref.ObjectRef<String>
): SaveReceipt {
    val receipt = model.store.saveDraft(draft)
    // Rewrites the workspace only when the interrupted workspace belongs to this memo.
    if (interruptedWorkspace.element == draft.memoId) model.store.saveWorkspace(draft)
    return receipt
}
