/*
 * Saves the before draft, using the map's generation for its memo over its own.
 */
package com.jalvovia.app

internal suspend fun saveBeforeDraft(
    model: EditorModel,
    before: EditorDraft,
    memoGenerations: Map<String, Long>
): SaveReceipt = model.store.saveDraft(before.copy(
    expectedGeneration = memoGenerations[before.memoId] ?: before.expectedGeneration
))
