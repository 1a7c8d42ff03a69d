/*
 * Imports the command's URI through a new AttachmentStore built from the application and the model
 * store.
 */
package com.jalvovia.app

import android.app.Application
import com.jalvovia.domain.Attachment

internal suspend fun importAttachment(
    model: EditorModel,
    command: EditorModel.Command.Import
): Attachment = AttachmentStore(
    model.getApplication<Application>(),
    model.store
).import(command.uri)
