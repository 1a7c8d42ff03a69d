/*
 * Stores the recovered draft as the workspace, then saves it and returns the save receipt.
 */
package com.jalvovia.app

internal suspend fun restoreRecoveredDraft(
    model: EditorModel,
    command: EditorModel.Command.Recover
): SaveReceipt {
    model.store.saveWorkspace(command.draft)
    return model.store.saveDraft(command.draft)
}
