/*
 * Keeps the editor screen's state and runs every save, entry switch, tag save, attachment import,
 * refresh and recovery through one command channel, drained by a single coroutine loop started in
 * init. Public methods first update the StateFlow, usually bumping the draft's sequence, and then
 * enqueue a command stamped with the current profile identity. The loop drops commands from
 * another identity, merges bursts of saves, does storage work on Dispatchers.IO, and applies a
 * result only while the editor still holds the matching memo and sequence. Per-memo sequences and
 * generations kept inside the loop feed expectedGeneration into later saves. After a failed save,
 * a recovering flag refuses most commands until a save, refresh or recover succeeds.
 */
package com.jalvovia.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovia.domain.ConflictOrigin
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class EditorModel(application: Application) : AndroidViewModel(application) {
    /**
     * Single holder of screen state. Both the UI methods and the loop change it only through
     * update, so each change is an atomic read-modify-write.
     */
    private val mutable = MutableStateFlow(ScreenState())
    internal val profiles = (application as JalvoViaApplication).profiles
    /**
     * Store, session store and identity are captured once. The loop compares storeIdentity with
     * profiles.identity(), so after a profile switch, work fails instead of touching the new
     * profile's store.
     */
    var store = profiles.store(); var sessions = SessionStore(application, store.profileId); private var storeIdentity = profiles.identity()
    val state = mutable.asStateFlow()
    /**
     * The channel is unlimited, so trySend in enqueue never fails for lack of capacity and UI
     * calls never suspend.
     */
    private val commands = Channel<Queued>(Channel.UNLIMITED)
    /**
     * Set only while a QR pairing runs. cancelPairing and onCleared cancel it.
     */
    private var pairingJob: Job? = null

    init {
        // The command loop starts only after startup loading finishes. Commands sent earlier wait
        // in the channel.
        viewModelScope.launch {
            var recovered = false
            var conflictMemoId: String? = null
            try {
                // resolveRecoveredDraft reports through two out refs. needsSave says an
                // unconfirmed draft was recovered. needsReview names a memo whose draft may not be
                // saved directly.
                val (draft, snapshot) = withContext(Dispatchers.IO) {
                    val needsSave = Ref.BooleanRef()
                    val needsReview = Ref.ObjectRef<String>()
                    resolveRecoveredDraft(this@EditorModel, needsSave, needsReview).also {
                        recovered = needsSave.element
                        conflictMemoId = needsReview.element
                    }
                }
                val session = withContext(Dispatchers.IO) { loadSession(this@EditorModel) }
                CloudStatus.repositoryReviewRequired.value = withContext(Dispatchers.IO) { checkRepositoryReviewRequired(this@EditorModel) }
                mutable.update { state ->
                    ScreenState(
                        loaded = true,
                        editor = draft?.takeIf { !it.folded || recovered },
                        snapshot = snapshot,
                        saveStatus = when {
                            recovered -> "已恢复待确认草稿，请重试保存或复制"
                            draft != null && snapshot.memos.any { it.memoId == draft.memoId } -> "已保存到本机"
                            else -> "首个有效字符后开始记录"
                        },
                        error = if (conflictMemoId != null) "原记录已经变更，已保留完整草稿。请复制内容或另存为新记录。"
                        else if (recovered) "已恢复上次尚未确认的输入，请重试保存。" else null,
                        cloudUser = session?.identity?.username,
                        entrySwitching = state.entrySwitching,
                        pendingShares = state.pendingShares,
                    )
                }
                // Sync is scheduled only when a stored session exists.
                if (session != null) {
                    SyncWorker.schedule(getApplication<Application>())
                    SyncWorker.periodic(getApplication<Application>())
                }
            } catch (error: Exception) {
                // Any startup failure still sets loaded, so the screen leaves its loading state.
                // The loop below still starts.
                mutable.update { it.copy(loaded = true, error = "无法打开本机资料，请保留应用数据。") }
            }

            // Loop-local state. recovering starts true when startup recovered an unsaved draft.
            var recovering = recovered
            var savingMemoId: String? = null
            // Highest stored sequence per memo. Used to drop stale saves.
            val savedSequences = mutableMapOf<String, Long>()
            // Generation per memo: -1 when the last receipt carried no memo, otherwise that
            // receipt's sequence. It becomes expectedGeneration on later saves.
            val generations = mutableMapOf<String, Long>()
            var recoveringMemoId: String? = null
            // A command pulled out while merging saves that did not match. It is handled next,
            // before the channel, so order is kept.
            var queued: Queued? = null

            // Records a receipt. For example, memo m at sequence 7 with a stored memo gives
            // savedSequences[m]=7 and generations[m]=7; with no memo, generations[m]=-1.
            fun rememberReceipt(receipt: SaveReceipt) {
                savedSequences[receipt.memoId] = receipt.sequence
                generations[receipt.memoId] = if (receipt.memo == null) -1L else receipt.sequence
            }

            while (true) {
                var current = queued ?: commands.receive()
                queued = null
                // Commands stamped with another profile identity are dropped without any message.
                if (current.identity != storeIdentity) continue
                var command = current.command
                if (command is Command.Save) {
                    // Collapse consecutive saves of the same memo into the newest one.
                    delay(120L)
                    while (true) {
                        val next = commands.tryReceive().getOrNull() ?: break
                        val pending = next.command
                        // Merging stops at the first command that is not a save of the same memo
                        // for the same identity. That command is kept in queued so it is not lost.
                        if (next.identity == current.identity && pending is Command.Save &&
                            pending.draft.memoId == (command as Command.Save).draft.memoId
                        ) {
                            command = pending
                            current = next
                        } else {
                            queued = next
                            break
                        }
                    }
                }
                // When true, a failure may mean input was not stored, so the catch block turns
                // recovering on.
                var unsaved = command is Command.Save
                try {
                    // A profile switch since enqueueing throws here. The exception is handled by
                    // the catch below like any failed command.
                    check(current.identity == storeIdentity && storeIdentity == profiles.identity()) { "ACTIVE_STORAGE_CHANGED_REOPEN_REQUIRED" }
                    // While recovering, only Save, Refresh and Recover run. Refused commands get
                    // their busy flags reset so the UI does not stay stuck. Continue skips the
                    // snapshot reload.
                    if (recovering && command !is Command.Save && command !is Command.Refresh && command !is Command.Recover) {
                        mutable.update { state ->
                            state.copy(
                                error = "请先重试本机保存，或复制尚未保存的内容。",
                                tagSaving = if (command is Command.TagSave) false else state.tagSaving,
                                entrySwitching = if (command is Command.New || command is Command.Open || command == Command.Fold) false else state.entrySwitching,
                            )
                        }
                        continue
                    }
                    when (val action = command) {
                        is Command.Save -> {
                            // Skip saves older than the last stored sequence.
                            if (action.draft.sequence < (savedSequences[action.draft.memoId] ?: -1L)) continue
                            // A memo flagged at startup must go through Recover. A direct save
                            // throws and turns recovering on.
                            check(action.draft.memoId != conflictMemoId) { "RECOVERED_DRAFT_REQUIRES_REVIEW" }
                            // Uses the generation from this memo's last receipt, falling back to
                            // the draft's own value.
                            val draft = action.draft.copy(expectedGeneration = generations[action.draft.memoId] ?: action.draft.expectedGeneration)
                            val receipt = withContext(Dispatchers.IO) {
                                savingMemoId = draft.memoId
                                store.saveDraft(draft)
                            }
                            if (savingMemoId == draft.memoId) savingMemoId = null
                            rememberReceipt(receipt)
                            recovering = false
                            if (recoveringMemoId == receipt.memoId) {
                                conflictMemoId = null
                                recoveringMemoId = null
                            }
                            mutable.update { state ->
                                val editor = state.editor
                                // The receipt is applied only if the editor still shows this memo
                                // at this sequence. Otherwise newer input is on screen and its own
                                // Save is already queued.
                                if (editor != null && editor.memoId == receipt.memoId && editor.sequence == receipt.sequence) {
                                    state.copy(
                                        editor = editor.copy(expectedGeneration = generations[receipt.memoId]),
                                        saveStatus = if (receipt.memo == null) "首个有效字符后开始记录" else "已保存到本机",
                                        error = null,
                                    )
                                } else {
                                    state
                                }
                            }
                        }
                        is Command.New, is Command.Open, Command.Fold -> {
                            // Only New carries a share. Open and Fold leave it null.
                            val share = (action as? Command.New)?.share
                            // A share that is no longer pending was already handled.
                            if (share != null && mutable.value.pendingShares.none { it.id == share.id }) {
                                mutable.update { it.copy(entrySwitching = false) }
                                continue
                            }
                            // Snapshot of the editor before switching. Equality checks against it
                            // below detect input typed during the switch.
                            val editor = mutable.value.editor
                            mutable.update { it.copy(entrySwitching = true, entryMessage = "正在保存当前输入并切换…") }
                            try {
                                if (editor != null) {
                                    unsaved = true
                                    // The current input is stored before leaving. unsaved stays
                                    // true until this succeeds, so a failure here starts recovery.
                                    val receipt = withContext(Dispatchers.IO) { saveBeforeDraft(this@EditorModel, editor, generations) }
                                    rememberReceipt(receipt)
                                    recovering = false
                                    unsaved = false
                                }
                                // If the editor changed during that save, the switch is abandoned.
                                // The finally block still clears entrySwitching.
                                if (mutable.value.editor != editor) {
                                    mutable.update { it.copy(entryMessage = "切换期间收到新输入，当前草稿仍保留。请保存后再次打开新记录。") }
                                    continue
                                }
                                // Picks the next editor draft. Fold keeps the current draft marked
                                // folded. A share becomes a new draft whose memo id is the share
                                // id, at sequence 1 with generation -1. restoreOpen keeps the
                                // current editor. Otherwise the draft is blank.
                                val draft = when {
                                    action is Command.Open -> withContext(Dispatchers.IO) { openEditorDraft(this@EditorModel, action) }
                                    action == Command.Fold -> editor?.let { it.copy(folded = true, expectedGeneration = generations[it.memoId] ?: it.expectedGeneration) }
                                    action !is Command.New -> error("NOT_AN_EDITOR_TRANSITION")
                                    share != null -> EditorDraft(
                                        memoId = share.id,
                                        text = share.text,
                                        sequence = 1L,
                                        editedTime = share.receivedTime,
                                        expectedGeneration = -1L,
                                    )
                                    action.restoreOpen && editor != null -> editor.copy(expectedGeneration = generations[editor.memoId] ?: editor.expectedGeneration)
                                    else -> EditorDraft(expectedGeneration = -1L)
                                }
                                // Share handling runs on IO. A non-null receipt is recorded, and a
                                // stored memo in it marks the share as saved.
                                val shareReceipt = withContext(Dispatchers.IO) { EditorModelShareReceiptTask(share, draft, this@EditorModel, generations)() }
                                // Suspends briefly so other coroutines can run before the editor
                                // is checked again.
                                yield()
                                if (shareReceipt != null) rememberReceipt(shareReceipt)
                                var shareSaved = shareReceipt?.memo != null
                                // An opened memo seeds its sequence and generation, so older
                                // queued saves for it are dropped. The generation falls back to
                                // the sequence when the draft has none.
                                if (action is Command.Open && draft != null) {
                                    savedSequences[draft.memoId] = draft.sequence
                                    generations[draft.memoId] = draft.expectedGeneration ?: draft.sequence
                                }
                                // A second check after the new draft was prepared. Input typed
                                // meanwhile wins over the switch.
                                if (mutable.value.editor != editor) {
                                    // Input arrived while switching: keep it and store it first.
                                    mutable.value.editor?.let { changed ->
                                        savingMemoId = changed.memoId
                                        // The changed input is stored with the tracked generation.
                                        // savingMemoId marks it only for the length of this save.
                                        rememberReceipt(withContext(Dispatchers.IO) { saveDraftWithGeneration(this@EditorModel, changed, generations) })
                                        savingMemoId = null
                                    }
                                    mutable.update { state ->
                                        state.copy(
                                            entryMessage = if (share == null) "切换期间收到新输入，当前草稿仍保留。请稍后重试切换。"
                                            else if (shareSaved) "分享文字已独立保存为新记录，当前输入仍保留。"
                                            else "切换期间收到新输入，分享文字尚未确认，仍在待处理列表。",
                                        )
                                    }
                                } else {
                                    // With no competing input, the share became the editor, so it
                                    // counts as handled even without a stored receipt.
                                    if (share != null) shareSaved = true
                                    mutable.update { state ->
                                        state.copy(
                                            editor = draft?.takeIf { !it.folded }?.let { it.copy(expectedGeneration = generations[it.memoId] ?: it.expectedGeneration) },
                                            saveStatus = if (draft != null && (Domain.hasMemoContent(draft.text, draft.attachmentIds) ||
                                                    state.snapshot.memos.any { it.memoId == draft.memoId })
                                            ) "已保存到本机" else "首个有效字符后开始记录",
                                            error = null,
                                            entryMessage = null,
                                        )
                                    }
                                }
                                // A share leaves the pending list only once it is stored or shown.
                                // Otherwise it stays there to open later.
                                if (share != null && shareSaved) {
                                    mutable.update { state -> state.copy(pendingShares = state.pendingShares.filter { it.id != share.id }) }
                                }
                            } finally {
                                // Runs on every exit path, including continue and exceptions, so
                                // entrySwitching never stays set.
                                mutable.update { it.copy(entrySwitching = false) }
                            }
                        }
                        is Command.TagSave -> {
                            val tag = withContext(Dispatchers.IO) { EditorModelTagTask(action, this@EditorModel)() }
                            mutable.update { state -> state.copy(tagForm = state.tagForm.afterSuccess(action.form), tagSaving = false, tagError = null) }
                            // Only a newly created tag (form without tagId) is attached, and only
                            // if the editor still shows the target memo. toggleTag adds a queued
                            // Save.
                            if (action.form.tagId == null && action.attachMemoId != null && mutable.value.editor?.memoId == action.attachMemoId) {
                                if (!mutable.value.editor!!.tagIds.contains(tag.tagId)) toggleTag(tag.tagId)
                            }
                        }
                        is Command.Import -> {
                            val asset = withContext(Dispatchers.IO) { importAttachment(this@EditorModel, action) }
                            // With no editor open, the attachment starts a fresh draft.
                            val editor = mutable.value.editor ?: EditorDraft()
                            // A draft holds at most 20 attachments: 19 existing plus one is
                            // allowed. The IllegalArgumentException goes to
                            // attachmentImportMessage.
                            require(editor.attachmentIds.size < 20) { "TOO_MANY_ATTACHMENTS" }
                            val draft = editor.copy(
                                attachmentIds = (editor.attachmentIds + asset.assetId).distinct(),
                                sequence = editor.sequence + 1L,
                                editedTime = ContentTime.now(),
                            )
                            // The attachment is shown before the save, so typing during the save
                            // builds on it.
                            mutable.update { it.copy(editor = draft, saveStatus = "正在保存到本机", error = null) }
                            // Saved directly here rather than through the queue, with the
                            // generation taken from the table.
                            val receipt = withContext(Dispatchers.IO) { saveDraftWithGeneration(this@EditorModel, draft, generations) }
                            rememberReceipt(receipt)
                            // As for Save, the receipt is applied only while the editor still
                            // holds this sequence.
                            mutable.update { if (it.editor?.memoId != draft.memoId || it.editor.sequence != draft.sequence) it else it.copy(editor = draft.copy(expectedGeneration = generations[draft.memoId]), saveStatus = "已保存到本机", error = null) }
                        }
                        Command.Refresh -> {
                            // Refresh adopts the stored workspace only when its text, tags and
                            // attachments equal the editor's and the status already shows saved.
                            // Unsaved typing is never replaced.
                            val saved = withContext(Dispatchers.IO) { loadSavedWorkspace(this@EditorModel) }
                            val editor = mutable.value.editor
                            if (saved != null && editor != null && saved.text == editor.text && saved.tagIds == editor.tagIds &&
                                saved.attachmentIds == editor.attachmentIds && mutable.value.saveStatus == "已保存到本机"
                            ) {
                                // The stored sequence becomes both the saved sequence and the
                                // generation for that memo.
                                savedSequences[saved.memoId] = saved.sequence
                                generations[saved.memoId] = saved.sequence
                                mutable.update { it.copy(editor = if (!saved.folded) saved else null) }
                            }
                        }
                        is Command.Recover -> {
                            // recoveringMemoId is tracked only while a conflict is pending. Save
                            // uses it to clear the conflict.
                            if (conflictMemoId != null) recoveringMemoId = action.draft.memoId
                            // After a successful restore, recovery and conflict state are cleared
                            // before the receipt is recorded.
                            val receipt = withContext(Dispatchers.IO) { restoreRecoveredDraft(this@EditorModel, action) }
                            recovering = false
                            conflictMemoId = null
                            recoveringMemoId = null
                            rememberReceipt(receipt)
                            mutable.update {
                                it.copy(
                                    editor = action.draft.copy(expectedGeneration = generations[action.draft.memoId]),
                                    saveStatus = if (receipt.memo == null) "首个有效字符后开始记录" else "已保存到本机",
                                    error = null,
                                )
                            }
                        }
                    }
                    // The snapshot is reloaded after every command that reaches the end of the
                    // try. Commands that used continue skip it.
                    val snapshot = withContext(Dispatchers.IO) { EditorModelSnapshotTask(this@EditorModel)() }
                    mutable.update { it.copy(snapshot = snapshot) }
                    // Background sync is scheduled only for commands that change stored content,
                    // and only when signed in. Open, Fold and New without a share are left out.
                    if (command is Command.Save || command is Command.TagSave || command is Command.Import || command is Command.Recover ||
                        (command is Command.New && command.share != null)
                    ) {
                        if (mutable.value.cloudUser != null) SyncWorker.schedule(getApplication<Application>())
                    }
                } catch (e: Exception) {
                    // A failure while input might be unstored turns recovering on, which then
                    // limits later commands.
                    if (unsaved) recovering = true
                    when {
                        // A failed switch keeps the current draft and pending shares. Error text
                        // is set only when recovery started.
                        command is Command.New || command is Command.Open || command == Command.Fold -> mutable.update { state ->
                            state.copy(
                                saveStatus = if (recovering) "尚未保存，请保留此页面" else state.saveStatus,
                                error = if (recovering) "当前输入尚未保存。请重试或复制内容。" else state.error,
                                entrySwitching = false,
                                entryMessage = "未能切换。当前草稿和待处理分享仍保留，请重试保存或复制。",
                            )
                        }
                        command is Command.TagSave -> {
                            // Both upper- and lower-case codes map to the same message. Unknown
                            // codes get a general message.
                            val message = when (e.message) {
                                "tag_depth_exceeded", "TAG_DEPTH_EXCEEDED" -> "标签层级最多 16 层，输入已保留。"
                                "DUPLICATE_TAG_NAME", "duplicate_tag_name" -> "同一层级已有这个名称，输入已保留。"
                                "TAG_CHANGED_REOPEN_REQUIRED" -> "此标签已变更，请重新选择后核对；输入已保留。"
                                "TAG_CYCLE", "tag_cycle" -> "不能移到自己或自己的子标签下面。"
                                else -> "标签未保存，输入已保留。请检查名称和父标签后重试。"
                            }
                            mutable.update { it.copy(tagSaving = false, tagError = message) }
                        }
                        command is Command.Import -> mutable.update { it.copy(error = attachmentImportMessage(e)) }
                        else -> mutable.update { it.copy(saveStatus = "尚未保存，请保留此页面", error = "操作未完成。输入仍保留在页面，请重试或复制内容。") }
                    }
                }
            }
        }
        // A second coroutine reacts to cloud status changes through the refresh collector, apart
        // from the command loop.
        viewModelScope.launch { CloudStatus.changes.collect(EditorModelRefreshCollector(this@EditorModel)) }
    }

    /**
     * Stamps the profile identity at call time, so the loop can drop commands from before a
     * profile switch.
     */
    internal fun enqueue(command: Command) { commands.trySend(Queued(profiles.identity(), command)) }

    /**
     * Does nothing without an open editor. Bumping the sequence lets the loop merge saves and drop
     * stale ones.
     */
    fun edit(text: String) {
        val editor = mutable.value.editor ?: return
        val draft = editor.copy(
            text = text, sequence = editor.sequence + 1, editedTime = ContentTime.now(),
        )
        mutable.update {
            it.copy(
                editor = draft,
                saveStatus = "正在保存到本机",
                error = null,
            )
        }
        enqueue(Command.Save(draft))
    }

    fun toggleTag(id: String) {
        val editor = mutable.value.editor ?: return
        // Toggling: a present id is removed, an absent one added. Then a save is queued like an
        // edit.
        val tags = if (editor.tagIds.contains(id)) editor.tagIds - id else editor.tagIds + id
        val draft = editor.copy(
            tagIds = tags, sequence = editor.sequence + 1, editedTime = ContentTime.now(),
        )
        mutable.update { it.copy(editor = draft, saveStatus = "正在保存到本机", error = null) }
        enqueue(Command.Save(draft))
    }

    fun newMemo(restoreOpen: Boolean = false, sharedText: String? = null) {
        // The share is added to the pending list before the block check, so shared text is kept
        // even when the switch is refused.
        val share = sharedText?.let { PendingSharedText(Domain.id("m"), it, ContentTime.now()) }
        share?.let { item -> mutable.update { it.copy(pendingShares = it.pendingShares + item) } }
        if (transitionBlocked()) return
        mutable.update { it.copy(entrySwitching = true) }
        enqueue(Command.New(restoreOpen, share))
    }

    /**
     * Reopens a kept share through the same New path, without restoreOpen.
     */
    fun openPendingShare(id: String) {
        if (transitionBlocked()) return
        val item = mutable.value.pendingShares.find { it.id == id } ?: return
        mutable.update { it.copy(entrySwitching = true) }
        enqueue(Command.New(false, item))
    }

    // While an entry switch is in progress, further entry changes are refused with a message.
    private fun transitionBlocked(): Boolean {
        // Only entrySwitching blocks. The UI sets it when it enqueues a switch, and the loop
        // clears it.
        if (!mutable.value.entrySwitching) return false
        mutable.update { it.copy(entryMessage = "正在保存输入并切换，请稍后重试。收到的文字会继续保留。") }
        return true
    }

    /**
     * Sets entrySwitching before enqueueing, so a second tap is refused until the loop finishes
     * this switch.
     */
    internal fun enqueueEntry(command: Command) {
        if (transitionBlocked()) return
        mutable.update { it.copy(entrySwitching = true) }
        enqueue(command)
    }
    fun open(id: String) = enqueueEntry(Command.Open(id))
    fun fold() = enqueueEntry(Command.Fold)
    /**
     * The attach target is the editor's memo id only when asked for and an editor is open.
     */
    fun openTags(attachToEditor: Boolean = false) = mutable.update {
        it.copy(
            tagsVisible = true,
            tagAttachMemoId = if (attachToEditor) it.editor?.memoId else null,
        )
    }
    fun closeTags() = mutable.update { it.copy(tagsVisible = false, tagAttachMemoId = null) }
    /**
     * Every form change bumps version and clears the tag error.
     */
    fun tagName(name: String) = mutable.update { it.copy(tagForm = it.tagForm.copy(name = name, version = it.tagForm.version + 1), tagError = null) }
    fun tagParent(id: String?) = mutable.update { it.copy(tagForm = it.tagForm.copy(parentId = id, version = it.tagForm.version + 1), tagError = null) }
    /**
     * A null tag gives an empty form for creating a tag. The version still rises.
     */
    fun editTag(tag: Tag?) = mutable.update { it.copy(tagForm = TagForm(tag?.name.orEmpty(), tag?.parentId, tag?.tagId, tag?.revision, it.tagForm.version + 1), tagError = null) }
    fun saveTag(attachToEditor: Boolean = false) {
        val current = mutable.value
        // Ignored while a tag save is in flight or the name is blank. The loop resets tagSaving on
        // success or failure.
        if (current.tagSaving || current.tagForm.name.isBlank()) return
        mutable.update { it.copy(tagSaving = true, tagError = null) }
        // Attaches to the open editor's memo when asked, otherwise to the memo chosen when the tag
        // panel opened.
        val attachId = if (attachToEditor) current.editor?.memoId else current.tagAttachMemoId
        enqueue(Command.TagSave(current.tagForm, attachId))
    }
    fun importAttachment(uri: Uri) {
        // Refused during a switch but does not set entrySwitching itself.
        if (transitionBlocked()) return
        enqueue(Command.Import(uri))
    }
    fun removeAttachment(id: String) {
        val editor = mutable.value.editor ?: return
        val draft = editor.copy(
            attachmentIds = editor.attachmentIds - id, sequence = editor.sequence + 1,
            editedTime = ContentTime.now(),
        )
        // As with edit, the UI shows the shorter list before the save is queued.
        mutable.update { it.copy(editor = draft, saveStatus = "正在保存到本机", error = null) }
        enqueue(Command.Save(draft))
    }
    /**
     * Re-sends the current draft at its current sequence. The stale check lets it through because
     * equal sequences are not dropped.
     */
    fun retry() { mutable.value.editor?.let { enqueue(Command.Save(it)) } }

    // QR pairing flow: reads the scanned payload, claims the pairing, polls until the web page
    // approves it, then starts sync, or reports the failure to the screen state.
    fun pairWithQr(raw: String) {
        // Only one pairing or sync may run at a time.
        if (CloudStatus.busy.value) return
        val payload = try {
            // Any parse failure leaves no pairing running and shows the invalid-code message.
            PairingPayload.parse(raw, false)
        } catch (e: Exception) {
            mutable.update { state -> state.copy(confirmCode = null, message = "这不是有效的 JalvoVia 登录二维码。") }
            return
        }
        // Owner and session store are captured so a profile switch mid-pairing can be detected and
        // later work stays on the original profile.
        val owner = profiles.identity()
        val sessionStore = sessions
        // busy is set before the job starts. The finally block always clears it.
        CloudStatus.busy.value = true
        mutable.update { it.copy(confirmCode = null, message = "正在连接网页…") }
        pairingJob = viewModelScope.launch {
            try {
                val pending = withContext(Dispatchers.IO) { EditorModelClaimTask(this@EditorModel, owner, payload, sessionStore)() }
                // The active profile changed while claiming; drop the result.
                if (profiles.identity() != owner) return@launch
                mutable.update {
                    it.copy(
                        confirmCode = pending.confirmCode,
                        message = "请核对网页上的数字，然后在网页确认这台手机。",
                    )
                }
                var cloudSession: CloudSession? = null
                // The deadline is 185 s. Each not-approved reply (409 pairing_not_approved) waits
                // 900 ms, so there are at most about 205 polls plus request time. Any other error
                // ends pairing.
                val deadline = System.currentTimeMillis() + 185_000L
                // Poll until the web page approves this phone or the deadline passes.
                while (cloudSession == null && System.currentTimeMillis() < deadline) {
                    try {
                        cloudSession = withContext(Dispatchers.IO) { EditorModelPairTask(payload, pending)() }
                    } catch (error: CloudException) {
                        if (error.status != 409 || error.code != "pairing_not_approved") throw error
                        delay(900)
                    }
                }
                // Running out of time is reported as a 410 pairing_expired, which maps to the
                // expired-code message below.
                val session = cloudSession ?: throw CloudException(410, "pairing_expired")
                withContext(Dispatchers.IO) { EditorModelBindTask(this@EditorModel, owner, session, sessionStore)() }
                // Checked again after binding, since the profile may have changed during the bind.
                if (profiles.identity() != owner) return@launch
                mutable.update {
                    it.copy(
                        cloudUser = session.identity.username,
                        confirmCode = null,
                        message = "手机已登录，正在同步。",
                    )
                }
                SyncWorker.periodic(getApplication<Application>())
                CloudStatus.run(getApplication<Application>(), store, owner)
            } catch (cancelled: CancellationException) {
                mutable.update { it.copy(confirmCode = null, message = null) }
                throw cancelled
            } catch (error: Exception) {
                // Only cloud errors with known codes get a specific message. Every other failure
                // says local content is kept.
                val reason = when ((error as? CloudException)?.code) {
                    "pairing_already_claimed" -> "这个二维码已被另一台设备扫描。"
                    "invalid_pairing", "pairing_expired", "pairing_not_found" -> "二维码已失效，请在网页重新生成。"
                    else -> "扫码登录未完成；本机内容仍保留。"
                }
                mutable.update { it.copy(confirmCode = null, message = reason) }
            } finally {
                CloudStatus.busy.value = false
                pairingJob = null
            }
        }
    }

    /**
     * Cancelling runs the job's cancellation branch and finally block. The confirm code is also
     * cleared here at once.
     */
    fun cancelPairing() {
        pairingJob?.cancel()
        pairingJob = null
        mutable.update { it.copy(confirmCode = null) }
    }

    fun adoptRepositoryVersion() {
        // Does nothing while busy. Otherwise runs a sync with repository adoption allowed.
        if (CloudStatus.busy.value) return
        viewModelScope.launch {
            CloudStatus.run(getApplication<Application>(), store, allowRepositoryAdoption = true)
        }
    }

    /** Re-saves the open draft under a new memo id, recording where it came from if the memo still exists. */
    fun recoverAsNew() {
        if (transitionBlocked()) return
        val current = mutable.value.editor ?: return
        val stamp = ContentTime.now()
        // Conflict origin is recorded only if the memo is in the snapshot. With no baseRevision
        // and expectedGeneration 12, the base becomes local_generation_12.
        val conflict = mutable.value.snapshot.memos.firstOrNull { it.memoId == current.memoId }?.let {
            ConflictOrigin(
                current.memoId,
                current.baseRevision ?: "local_generation_${current.expectedGeneration ?: current.sequence}",
                Domain.id("capture"),
                stamp.instant,
                it.createdTime,
                current.editedTime,
                "local_capture",
            )
        }
        // A new id at sequence 1 with generation -1, so no entry in the per-memo tables applies to
        // it.
        val recovered = current.copy(
            memoId = Domain.id("m"),
            sequence = 1L,
            editedTime = stamp,
            expectedGeneration = -1L,
            baseRevision = null,
            conflictOrigin = conflict,
        )
        mutable.update { it.copy(editor = recovered, saveStatus = "正在保存到本机", error = null) }
        // Recover is allowed while recovering, so this path works after a failed save.
        enqueue(Command.Recover(recovered))
    }

    override fun onCleared() {
        // viewModelScope cancels the loop itself. The pairing job is also cancelled explicitly
        // here.
        pairingJob?.cancel()
        super.onCleared()
    }

    /**
     * Commands processed by the loop. New, Open and Fold are handled together as entry switches.
     */
    internal sealed interface Command {
        data class New(val restoreOpen: Boolean, val share: PendingSharedText? = null) : Command
        data class Open(val id: String) : Command
        data class Save(val draft: EditorDraft) : Command
        data class Recover(val draft: EditorDraft) : Command
        data class Import(val uri: Uri) : Command
        data class TagSave(val form: TagForm, val attachMemoId: String?) : Command
        data object Refresh : Command
        data object Fold : Command
    }

    /**
     * A command with the profile identity current when it was enqueued.
     */
    internal data class Queued(val identity: StoreProfiles.Identity, val command: Command)
}
