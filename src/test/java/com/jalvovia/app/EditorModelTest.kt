/*
 * Drives EditorModel through AppHost under Robolectric and checks ScreenState and the local store.
 * It covers saving and restart recovery, new memos and the write shortcut, shared texts, switching
 * between memos, tags, attachments, failed saves and refused QR text. write waits for the saved
 * status and the text in the snapshot, restart ends the activity and closes the stores, and
 * idleUntil runs the looper without moving its clock. typeWhileTheStoreWaits holds a SQLite
 * transaction so that the model's next store step blocks while input arrives, recreating typing
 * during a switch or an import.
 */
package com.jalvovia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.jalvovia.domain.Domain
import com.jalvovia.domain.MemoQuery
import com.jalvovia.stubs.host.AppHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorModelTest {
    private val context get() = RuntimeEnvironment.getApplication() as JalvoViaApplication
    /**
     * This is the status the model shows once a draft has reached the store; write and several
     * asserts wait for it.
     */
    private val saved = "已保存到本机"

    private fun AppHost.state() = model.state.value

    private fun AppHost.write(text: String) {
        if (state().editor == null) {
            model.newMemo()
            settle { state().editor != null && !state().entrySwitching }
        }
        model.edit(text)
        settle { state().saveStatus == saved && state().snapshot.memos.any { it.text == text } }
    }

    /** The activity ends and the application's stores close; the next start reads them from disk. */
    private fun AppHost.restart(): AppHost {
        // The activity runs its full lifecycle before profiles close, so the model has stopped
        // before its stores are closed.
        controller.pause().stop().destroy()
        context.profiles.close()
        return start()
    }

    /** Runs the main looper without moving its clock, so no delayed task (the save's 120 ms) fires. */
    private fun idleUntil(done: () -> Boolean) {
        // The loop gives up after 300 rounds of 10 ms, about 3 s, and check then throws if the
        // condition is still false.
        repeat(300) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        check(done())
    }

    /** Once the model's step [start] has written to the store, its next step runs while the store is held, and the user types. */
    private fun AppHost.typeWhileTheStoreWaits(text: String, start: () -> Unit) {
        val database = context.store.writableDatabase
        fun version() = database.rawQuery("SELECT version FROM local_data_version", null).use { it.moveToFirst(); it.getLong(0) }
        val before = version()
        start()
        shadowOf(Looper.getMainLooper()).idle()
        // The loop waits up to about 3 s for the version to change, that is for the step's first
        // write; the extra 100 ms lets the model reach its next step.
        repeat(300) { if (version() == before) Thread.sleep(10) }
        Thread.sleep(100)
        // While this thread's transaction is open, the model's next write waits; the looper is
        // idled and the edit delivered meanwhile, and endTransaction then lets the model go on.
        database.beginTransactionNonExclusive()
        shadowOf(Looper.getMainLooper()).idle()
        model.edit(text)
        database.endTransaction()
    }

    private fun start(intent: Intent? = null) = AppHost(intent).also { it.settle { it.state().loaded } }

    /**
     * The share intent is the launcher intent with ACTION_SEND, text/plain and the text in
     * EXTRA_TEXT.
     */
    private fun share(text: String) = AppHost.launcherIntent().setAction(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun writtenTextIsSavedAndSurvivesRestarts() {
        var host = start()
        host.write("第一条")
        host.write("第一条，继续写")
        host = host.restart()
        assertEquals("第一条，继续写", host.state().editor?.text)
        assertEquals(listOf("第一条，继续写"), host.state().snapshot.memos.map { it.text })
        assertEquals(saved, host.state().saveStatus)

        // Input that reached the workspace but not the memo is recovered at the next start.
        val editor = host.state().editor!!
        // A workspace one sequence ahead of the stored memo counts as unconfirmed input, so the
        // next start restores it with the recovered-draft status and retry saves it.
        context.store.saveWorkspace(editor.copy(text = "未保存的输入", sequence = editor.sequence + 1))
        host = host.restart()
        assertEquals("已恢复待确认草稿，请重试保存或复制", host.state().saveStatus)
        assertEquals("未保存的输入", host.state().editor?.text)
        host.model.retry()
        host.settle { host.state().snapshot.memos.any { it.text == "未保存的输入" } }
        assertEquals(saved, host.state().saveStatus)
    }

    @Test
    fun newMemoAndTheWriteShortcut() {
        // The WRITE action opens an editor at start without calling newMemo.
        val host = start(AppHost.launcherIntent().setAction("com.jalvovia.WRITE"))
        host.settle { host.state().editor != null }
        host.write("快捷方式写的")
        val first = host.state().editor!!.memoId
        // The shortcut again keeps the open memo.
        host.controller.newIntent(AppHost.launcherIntent().setAction("com.jalvovia.WRITE"))
        host.settle { !host.state().entrySwitching }
        assertEquals(first, host.state().editor?.memoId)

        host.model.newMemo()
        // A second newMemo while the first switch is running is refused with entryMessage, and
        // only one new memo results.
        host.model.newMemo()
        assertEquals("正在保存输入并切换，请稍后重试。收到的文字会继续保留。", host.state().entryMessage)
        host.settle { !host.state().entrySwitching && host.state().editor?.memoId != first }
        assertEquals("", host.state().editor?.text)
        host.write("第二条")
        // Query order puts the memo written last first.
        assertEquals(listOf("第二条", "快捷方式写的"), Domain.query(host.state().snapshot.memos, host.state().snapshot.tags, MemoQuery()).map { it.text })
    }

    @Test
    fun sharedTextBecomesMemosAndAShareDuringASwitchWaits() {
        // A share at launch becomes a memo directly, leaving pendingShares empty.
        val host = start(share("分享一"))
        host.settle { host.state().snapshot.memos.any { it.text == "分享一" } && host.state().pendingShares.isEmpty() }
        host.controller.newIntent(share("分享二"))
        host.settle { host.state().snapshot.memos.any { it.text == "分享二" } && host.state().pendingShares.isEmpty() }

        host.model.newMemo()
        // A share arriving during the newMemo switch is held in pendingShares, and it stays there
        // after the switch ends until openPendingShare is called.
        host.controller.newIntent(share("分享三"))
        val pending = host.state().pendingShares.single()
        assertEquals("分享三", pending.text)
        host.settle { !host.state().entrySwitching }
        assertEquals(listOf(pending), host.state().pendingShares)
        host.model.openPendingShare(pending.id)
        host.settle { host.state().pendingShares.isEmpty() && host.state().snapshot.memos.any { it.text == "分享三" } }
        // Opening the share puts its text into the editor as well as storing it as a memo.
        assertEquals("分享三", host.state().editor?.text)
    }

    @Test
    fun openAndFoldMemos() {
        val host = start()
        host.write("甲")
        val first = host.state().editor!!.memoId
        host.model.newMemo()
        host.settle { host.state().editor?.memoId != first && !host.state().entrySwitching }
        host.write("乙")
        val second = host.state().editor!!.memoId
        host.model.open(first)
        host.settle { host.state().editor?.memoId == first && !host.state().entrySwitching }
        assertEquals("甲", host.state().editor?.text)

        // Input typed while the switch reads the other memo is kept and stored; typing on saves too.
        host.settle()
        // The switch to the second memo is under way when the typing arrives; the model keeps the
        // first memo open and reports the refused switch through entryMessage.
        host.typeWhileTheStoreWaits("甲，切换时写的") { host.model.open(second) }
        idleUntil { host.state().entryMessage == "切换期间收到新输入，当前草稿仍保留。请稍后重试切换。" }
        host.model.edit("甲，切换后又写的")
        host.settle { host.state().saveStatus == saved && host.state().snapshot.memos.any { it.text == "甲，切换后又写的" } }
        host.model.fold()
        host.settle { host.state().editor == null && !host.state().entrySwitching }
        assertEquals(2, host.state().snapshot.memos.size)

        // An id not in the store makes the switch fail with entryMessage, and the editor stays
        // null since it was folded before.
        host.model.open("m_missing")
        host.settle { !host.state().entrySwitching }
        assertEquals("未能切换。当前草稿和待处理分享仍保留，请重试保存或复制。", host.state().entryMessage)
        assertNull(host.state().editor)
    }

    @Test
    fun tagsAreCreatedRenamedAttachedAndChecked() {
        val host = start()
        val model = host.model
        // The helper sets name and parent, saves, and waits until saving ends with either an error
        // or a tag of that name.
        fun saveTag(name: String, parentId: String? = null) {
            model.tagName(name)
            model.tagParent(parentId)
            model.saveTag()
            host.settle { !host.state().tagSaving && (host.state().tagError != null || host.state().snapshot.tags.any { it.name == name }) }
        }
        model.openTags()
        saveTag("工作")
        val work = host.state().snapshot.tags.single { it.name == "工作" }
        saveTag("项目", work.tagId)
        val project = host.state().snapshot.tags.single { it.name == "项目" }
        assertEquals(work.tagId, project.parentId)
        // With the default query and sort, browseTags lists the parent before the child, with
        // paths joined by "/".
        assertEquals(listOf("工作", "工作/项目"), browseTags(host.state().snapshot.tags, host.state().snapshot.tagCounts).map { it.path })

        // The same name under the same parent is refused.
        saveTag("项目", work.tagId)
        assertEquals("同一层级已有这个名称，输入已保留。", host.state().tagError)

        model.editTag(project)
        saveTag("计划", work.tagId)
        assertEquals("计划", host.state().snapshot.tags.single { it.tagId == project.tagId }.name)
        // project still holds its name from before the rename to 计划, so editing from that copy is
        // refused as a changed tag.
        model.editTag(project)
        saveTag("旧版本改名", work.tagId)
        assertEquals("此标签已变更，请重新选择后核对；输入已保留。", host.state().tagError)
        model.closeTags()

        host.write("带标签的记录")
        // Toggling adds the tag to the open memo and toggling again removes it.
        model.toggleTag(work.tagId)
        host.settle { host.state().snapshot.memos.single().tagIds == listOf(work.tagId) }
        model.toggleTag(work.tagId)
        host.settle { host.state().snapshot.memos.single().tagIds.isEmpty() }

        // A new tag saved from a panel opened with attachToEditor = true lands on the draft and on
        // the stored memo.
        model.openTags(attachToEditor = true)
        model.editTag(null)
        saveTag("自动")
        val auto = host.state().snapshot.tags.single { it.name == "自动" }
        host.settle { host.state().snapshot.memos.single().tagIds == listOf(auto.tagId) }
        assertEquals(listOf(auto.tagId), host.state().editor?.tagIds)
    }

    @Test
    fun attachmentsAreImportedRemovedAndRefused() {
        val host = start()
        host.write("带图片")
        val png = File(context.cacheDir, "dot.png").apply {
            val bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
            outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Typing while the memo with its new picture is being saved builds on that memo.
        host.typeWhileTheStoreWaits("带图片，继续写") { host.model.importAttachment(Uri.fromFile(png)) }
        host.settle { host.state().snapshot.memos.single().let { it.attachmentIds.isNotEmpty() && it.text == "带图片，继续写" } }
        assertEquals("带图片，继续写", host.state().editor?.text)
        val asset = host.state().snapshot.assets.single()
        assertEquals("image/png", asset.mediaType)
        assertEquals(listOf(asset.assetId), host.state().editor?.attachmentIds)

        host.model.removeAttachment(asset.assetId)
        host.settle { host.state().snapshot.memos.single().attachmentIds.isEmpty() }

        // Half a second of 8 kHz mono 8-bit PCM, and four 128 kbit/s MPEG 1 Layer III frames after
        // an empty ID3v2 tag.
        val wav = File(context.cacheDir, "tone.wav").apply {
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + 4000).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(4000)
            writeBytes(header.array() + ByteArray(4000) { 0x80.toByte() })
        }
        val frame = byteArrayOf(0xff.toByte(), 0xfb.toByte(), 0x90.toByte(), 0x64) + ByteArray(413)
        val mp3 = File(context.cacheDir, "tone.mp3").apply {
            writeBytes(byteArrayOf(0x49, 0x44, 0x33, 4, 0, 0, 0, 0, 0, 0) + frame + frame + frame + frame)
        }
        // Both audio files are imported in order, and their media types follow the memo's
        // attachment order.
        for (audio in listOf(wav, mp3)) host.model.importAttachment(Uri.fromFile(audio))
        host.settle { host.state().snapshot.memos.single().attachmentIds.size == 2 }
        val audio = host.state().snapshot.memos.single().attachmentIds.map { id -> host.state().snapshot.assets.single { it.assetId == id } }
        assertEquals(listOf("audio/wav", "audio/mpeg"), audio.map { it.mediaType })
        assertEquals(audio.map { it.assetId }, host.state().editor?.attachmentIds)

        val before = host.state().editor
        val text = File(context.cacheDir, "note.txt").apply { writeText("plain text, not a picture") }
        // A plain-text file is refused with the UNSUPPORTED_ATTACHMENT_FORMAT message, and the
        // draft stays as it was.
        host.model.importAttachment(Uri.fromFile(text))
        host.settle { host.state().error != null }
        assertEquals(attachmentImportMessage(IllegalArgumentException("UNSUPPORTED_ATTACHMENT_FORMAT")), host.state().error)
        assertEquals(before, host.state().editor)
    }

    @Test
    fun failedSaveRecoversAndAChangedMemoIsKeptAsNew() {
        val host = start()
        host.write("原文")
        val database = context.store.writableDatabase
        // The temporary trigger aborts every insert into memos, so the next save fails and the
        // status shows the unsaved message.
        database.execSQL("CREATE TEMP TRIGGER refuse BEFORE INSERT ON memos BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        host.model.edit("原文，改写")
        host.settle { host.state().saveStatus == "尚未保存，请保留此页面" }
        assertNotNull(host.state().error)
        // After the trigger is dropped, retry saves the same draft.
        database.execSQL("DROP TRIGGER refuse")
        host.model.retry()
        host.settle { host.state().snapshot.memos.single().text == "原文，改写" }
        assertEquals(saved, host.state().saveStatus)

        // The memo changes elsewhere while this editor's input sits unsaved in the workspace.
        val editor = host.state().editor!!
        // The workspace is one sequence ahead with local text, while the stored memo is two ahead
        // with other text.
        context.store.saveWorkspace(editor.copy(text = "本机草稿", sequence = editor.sequence + 1))
        context.store.saveDraft(context.store.editorFor(editor.memoId).let { it.copy(text = "别处的修改", sequence = it.sequence + 2) })
        // The workspace is written again after saveDraft so that it holds the local draft when the
        // app restarts.
        context.store.saveWorkspace(editor.copy(text = "本机草稿", sequence = editor.sequence + 1))
        val restarted = host.restart()
        assertEquals("原记录已经变更，已保留完整草稿。请复制内容或另存为新记录。", restarted.state().error)
        // recoverAsNew stores the draft under a new id with conflictOrigin pointing at the
        // original, which keeps the other text.
        restarted.model.recoverAsNew()
        restarted.settle { restarted.state().snapshot.memos.size == 2 && restarted.state().saveStatus == saved }
        val copy = restarted.state().snapshot.memos.single { it.text == "本机草稿" }
        assertNotEquals(editor.memoId, copy.memoId)
        assertEquals(editor.memoId, copy.conflictOrigin?.sourceMemoId)
        assertEquals("别处的修改", restarted.state().snapshot.memos.single { it.memoId == editor.memoId }.text)
    }

    @Test
    fun scannedTextThatIsNoPairingCodeIsRefused() {
        val host = start()
        // Text that is not a pairing code sets only a message; confirmCode stays null and busy
        // stays false, so no pairing began.
        host.model.pairWithQr("https://example.invalid/不是登录码")
        host.settle()
        assertEquals("这不是有效的 JalvoVia 登录二维码。", host.state().message)
        assertNull(host.state().confirmCode)
        assertTrue(!CloudStatus.busy.value)
    }
}
