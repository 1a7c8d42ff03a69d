package com.jalvovia.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.Tag
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EditorModel(application: Application) : AndroidViewModel(application) {
    private val profiles = StoreProfiles(application)
    private val mutable = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = mutable
    private val commands = Channel<Queued>(Channel.UNLIMITED)

    /**
     * The channel is unlimited, so trySend never drops a command for lack of room. Each command
     * carries the profile identity read at the moment it is queued.
     */
    private fun enqueue(command: Command) { commands.trySend(Queued(profiles.identity(), command)) }

    fun edit(text: String) {
        val editor = mutable.value.editor ?: return
        // Every change bumps sequence, so each queued Save carries a higher number than the draft
        // before it.
        val draft = editor.copy(
            text = text, sequence = editor.sequence + 1, updatedAt = ContentTime.now(),
        )
        mutable.update {
            it.copy(
                editor = draft,
                toast = "正在保存到本机",
                saveError = null,
            )
        }
        enqueue(Command.Save(draft))
    }

    fun toggleTag(id: String) {
        val editor = mutable.value.editor ?: return
        // Toggle: an id already present is removed, otherwise it is added.
        val tags = if (editor.tagIds.contains(id)) editor.tagIds - id else editor.tagIds + id
        val draft = editor.copy(
            tagIds = tags, sequence = editor.sequence + 1, updatedAt = ContentTime.now(),
        )
        mutable.update { it.copy(editor = draft, toast = "正在保存到本机", saveError = null) }
        enqueue(Command.Save(draft))
    }

    fun newMemo(restoreOpen: Boolean = false, sharedText: String? = null) {
        // The shared text goes into pendingShares before the switch check, so a refused switch
        // still keeps it for openPendingShare.
        val share = sharedText?.let { PendingSharedText(Domain.id("m"), it, ContentTime.now()) }
        share?.let { item -> mutable.update { it.copy(pendingShares = it.pendingShares + item) } }
        if (transitionBlocked()) return
        mutable.update { it.copy(entrySwitching = true) }
        enqueue(Command.New(restoreOpen, share))
    }

    fun openPendingShare(id: String) {
        if (transitionBlocked()) return
        val item = mutable.value.pendingShares.find { it.id == id } ?: return
        mutable.update { it.copy(entrySwitching = true) }
        enqueue(Command.New(false, item))
    }

    // While an entry switch is in progress, further entry changes are refused with a message.
    private fun transitionBlocked(): Boolean {
        if (!mutable.value.entrySwitching) return false
        mutable.update { it.copy(entryError = "正在保存输入并切换，请稍后重试。收到的文字会继续保留。") }
        return true
    }

    private fun enqueueEntry(command: Command) {
        if (transitionBlocked()) return
        mutable.update { it.copy(entrySwitching = true) }
        enqueue(command)
    }
    fun open(id: String) = enqueueEntry(Command.Open(id))
    fun fold() = enqueueEntry(Command.Fold)
    fun openTags(attachToEditor: Boolean = false) = mutable.update {
        it.copy(
            tagsVisible = true,
            tagAttachMemoId = if (attachToEditor) it.editor?.memoId else null,
        )
    }
    fun closeTags() = mutable.update { it.copy(tagsVisible = false, tagAttachMemoId = null) }
    fun tagName(name: String) = mutable.update { it.copy(tagForm = it.tagForm.copy(name = name, version = it.tagForm.version + 1), tagError = null) }
    fun tagParent(id: String?) = mutable.update { it.copy(tagForm = it.tagForm.copy(parentId = id, version = it.tagForm.version + 1), tagError = null) }
    fun editTag(tag: Tag?) = mutable.update { it.copy(tagForm = TagForm(tag?.name.orEmpty(), tag?.parentId, tag?.tagId, tag?.revision, it.tagForm.version + 1), tagError = null) }
    fun saveTag(attachToEditor: Boolean = false) {
        val current = mutable.value
        // tagSaving blocks a second submit until the first is handled; blank names are never
        // queued.
        if (current.tagSaving || current.tagForm.name.isBlank()) return
        mutable.update { it.copy(tagSaving = true, tagError = null) }
        // From the editor the current memo is used; otherwise it is the memo captured when
        // openTags was called, or null.
        val attachId = if (attachToEditor) current.editor?.memoId else current.tagAttachMemoId
        enqueue(Command.TagSave(current.tagForm, attachId))
    }
    fun importAttachment(uri: Uri) {
        // Imports are refused during a switch but do not start one themselves.
        if (transitionBlocked()) return
        enqueue(Command.Import(uri))
    }
    fun removeAttachment(id: String) {
        val editor = mutable.value.editor ?: return
        val draft = editor.copy(
            attachmentIds = editor.attachmentIds - id, sequence = editor.sequence + 1,
            updatedAt = ContentTime.now(),
        )
        mutable.update { it.copy(editor = draft, toast = "正在保存到本机", saveError = null) }
        enqueue(Command.Save(draft))
    }
    /**
     * Resends the current draft with its sequence unchanged.
     */
    fun retry() { mutable.value.editor?.let { enqueue(Command.Save(it)) } }

}
