/*
 * Fetches the store's editor draft for the Open command's id, which may be null.
 */
package com.jalvovia.app

internal suspend fun openEditorDraft(
    model: EditorModel,
    command: EditorModel.Command.Open
): EditorDraft? = model.store.editorFor(command.id)
