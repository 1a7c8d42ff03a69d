/*
 * Returns the model store's saved workspace draft, which may be null.
 */
package com.jalvovia.app

internal suspend fun loadSavedWorkspace(
    model: EditorModel
): EditorDraft? = model.store.workspace()
