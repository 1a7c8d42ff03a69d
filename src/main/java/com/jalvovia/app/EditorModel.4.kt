package com.jalvovia.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovia.domain.ConflictOrigin
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EditorModel(application: Application) : AndroidViewModel(application) {
    private var pairingJob: Job? = null
    /**
     * Must be assigned before adoptRepositoryVersion runs, or reading it throws.
     */
    private lateinit var store: LocalStore
    private val mutable = MutableStateFlow(ScreenState(
        initializing = true,
        snapshot = StoreSnapshot(emptyList(), emptyList(), emptyList(), emptyList()),
        editor = null,
        note = "正在读取记录",
        error = null,
        saving = false,
        sync = SyncUiState(),
    ))
    val state: StateFlow<ScreenState> = mutable

    fun cancelPairing() {
        pairingJob?.cancel()
        pairingJob = null
        mutable.update { it.copy(pairingCode = null, pairingUrl = null) }
    }

    fun adoptRepositoryVersion() {
        // Skips the request while a cloud run is active rather than starting a second one.
        if (CloudStatus.busy.value) return
        viewModelScope.launch {
            CloudStatus.run(getApplication<Application>(), store, sanitize = true)
        }
    }

    /** Re-saves the open draft under a new memo id, recording where it came from if the memo still exists. */
    fun recoverAsNew() {
        if (transitionBlocked()) return
        val current = mutable.value.editor ?: return
        // One timestamp serves both the conflict record and the copy's editedTime, so the two
        // always match.
        val stamp = ContentTime.now()
        // Origin is recorded only while the memo is still in the snapshot; otherwise conflict
        // stays null.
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
        // The copy gets a fresh id and restarts at sequence 1 with no base revision, so it no
        // longer tracks the original memo's versions.
        val recovered = current.copy(
            memoId = Domain.id("m"),
            sequence = 1L,
            editedTime = stamp,
            expectedGeneration = -1L,
            baseRevision = null as String?,
            conflictOrigin = conflict,
        )
        mutable.update { it.copy(editor = recovered, note = "正在保存到本机", error = null) }
        enqueue(Command.Recover(recovered))
    }

    override fun onCleared() {
        pairingJob?.cancel()
        super.onCleared()
    }

    private sealed interface Command {
        data class New(val restoreOpen: Boolean, val share: PendingSharedText? = null) : Command
        data class Open(val id: String) : Command
        data class Save(val draft: EditorDraft) : Command
        data class Recover(val draft: EditorDraft) : Command
        data class Import(val uri: Uri) : Command
        data class TagSave(val form: TagForm, val attachMemoId: String?) : Command
        data object Refresh : Command
        data object Fold : Command
    }

    private data class Queued(val identity: StoreProfiles.Identity, val command: Command)
}
