/*
 * Saves the draft with its memo's generation from the map, or else its own.
 */
package com.jalvovia.app

internal suspend fun saveDraftWithGeneration(
    model: EditorModel,
    draft: EditorDraft,
    memoGenerations: Map<String, Long>
): SaveReceipt = model.store.saveDraft(draft.copy(
    expectedGeneration = memoGenerations[draft.memoId] ?: draft.expectedGeneration
))
