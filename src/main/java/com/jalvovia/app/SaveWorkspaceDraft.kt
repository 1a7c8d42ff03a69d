/*
 * Writes the latest draft to the model store's workspace and returns nothing.
 */
package com.jalvovia.app

internal suspend fun saveWorkspaceDraft(
    model: EditorModel,
    latest: EditorDraft
) { model.store.saveWorkspace(latest) }
