package com.jalvovia.app

import com.jalvovia.app.EditorModel.Command

internal class EditorModelTagTask(
    private val command: Command.TagSave,
    private val model: EditorModel,
) {

    /**
     * A tagId means update and requires a non-null revision; without one, a tag is added.
     */
    suspend operator fun invoke() =
        command.form.tagId
            ?.let { tagId ->
                model.store.updateTag(
                    tagId,
                    command.form.name,
                    command.form.parentId,
                    command.form.revision!!,
                )
            }
            ?: model.store.addTag(command.form.name, command.form.parentId)
}
