package com.jalvovia.app

import com.jalvovia.app.EditorModel.Command

internal class EditorModelTagTask(
    private val current: Command,
    private val model: EditorModel,
) {

    /**
     * current must be a TagSave or the cast throws. A tagId means update and requires a non-null
     * revision; without one, a tag is added.
     */
    suspend operator fun invoke() =
        (current as Command.TagSave).form.tagId
            ?.let { tagId ->
                model.store.updateTag(
                    tagId,
                    (current as Command.TagSave).form.name,
                    (current as Command.TagSave).form.parentId,
                    (current as Command.TagSave).form.revision!!,
                )
            }
            ?: model.store.addTag((current as Command.TagSave).form.name, (current as Command.TagSave).form.parentId)
}
