/*
 * Chooses the draft to restore by comparing the workspace draft with its memo's stored state, and
 * reports save and review needs through the refs.
 */
package com.jalvovia.app

import com.jalvovia.domain.Domain

internal suspend fun resolveRecoveredDraft(
    model: EditorModel,
    recoveredDraftNeedsSave: kotlin.jvm.internal.Ref.BooleanRef,
    recoveredDraftNeedsReview: kotlin.jvm.internal.Ref.ObjectRef<String>
): Pair<EditorDraft?, LocalSnapshot> {
    val snapshot = model.store.snapshot()
    // With no workspace draft, only the snapshot is returned and neither ref is changed.
    val workspaceDraft = model.store.workspace() ?: return null to snapshot
    // The saved editor state only counts when its memo is still in the snapshot
    val savedMemo = snapshot.memos.any { it.memoId == workspaceDraft.memoId }.takeIf { it }
        ?.let { model.store.editorFor(workspaceDraft.memoId) }
    val changedSinceSave = savedMemo != null &&
        (workspaceDraft.text != savedMemo.text || workspaceDraft.tagIds != savedMemo.tagIds || workspaceDraft.attachmentIds != savedMemo.attachmentIds)
    // Without stored state, save only if the draft has content; otherwise save when it is newer or
    // edited.
    recoveredDraftNeedsSave.element = if (savedMemo == null) {
        Domain.hasMemoContent(workspaceDraft.text, workspaceDraft.attachmentIds)
    } else {
        workspaceDraft.sequence > savedMemo.sequence || changedSinceSave
    }
    val restored = if (recoveredDraftNeedsSave.element) {
        val savedSequence = savedMemo?.sequence ?: -1L
        // Flag review if the expected generation differs from the stored sequence (-1 when there
        // is none) or the draft is not ahead of it.
        if (
            workspaceDraft.expectedGeneration != savedSequence ||
            workspaceDraft.sequence <= savedSequence
        ) recoveredDraftNeedsReview.element = workspaceDraft.memoId
        workspaceDraft
    } else savedMemo?.copy(folded = workspaceDraft.folded) ?: workspaceDraft.copy(expectedGeneration = -1L)
    return restored to snapshot
}
