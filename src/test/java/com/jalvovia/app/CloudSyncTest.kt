/*
 * Runs the app under Robolectric against a local relay, drives it through AppHost and EditorModel,
 * and checks both the relay's stored objects and the phone's snapshot. Each test gets a fresh
 * relay and resets CloudStatus before and after, because CloudStatus is process-wide and would
 * otherwise carry one test's message or flags into the next. signedInHost stores a session under
 * the "legacy" profile and marks the network validated so SyncWorker can run. write and synced
 * then drive the main looper until the model or relay reaches an expected state. The tests cover
 * round trips, conflict copies, a paused repository, the pairing steps and a revoked session.
 */
package com.jalvovia.app

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.jalvovia.domain.Domain
import com.jalvovia.stubs.host.AppHost
import com.jalvovia.stubs.relay.RelayStandIn
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's cloud path (pairing tasks, SessionStore, SyncWorker, CloudStatus, CloudSync) against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudSyncTest {
    private val context get() = RuntimeEnvironment.getApplication() as JalvoViaApplication
    /**
     * This is the message CloudStatus shows after a clean sync; synced waits for this exact
     * string, so any change to the wording makes every sync wait time out.
     */
    private val clean = "已写入并校验 GitHub 私仓"
    private lateinit var relay: RelayStandIn

    @Before
    fun start() {
        // Relay data is kept under the build directory, or under "target" when the build.dir
        // property is unset.
        relay = RelayStandIn(File(System.getProperty("build.dir") ?: "target", "relay"))
        relay.trustInThisJvm()
        resetCloudStatus()
    }

    @After
    fun stop() {
        relay.stop()
        resetCloudStatus()
    }

    /** CloudStatus is process-wide; a fresh process starts with these values. */
    private fun resetCloudStatus() {
        CloudStatus.changes.value = 0
        CloudStatus.message.value = "尚未连接 GitHub 私仓"
        CloudStatus.busy.value = false
        CloudStatus.repositoryReviewRequired.value = false
    }

    private val vault get() = relay.vaultId()

    /** A session of the stand-in's account, as a completed pairing gives it. */
    private fun session(deviceId: String): CloudSession = relay.signIn(deviceId = deviceId).let {
        // The sign-in response must carry both "identity" and "token"; getValue throws if either
        // is missing, failing the test before any sync.
        CloudSession(relay.origin, Domain.json.decodeFromJsonElement(CloudIdentity.serializer(), it.getValue("identity")),
            it.getValue("token").jsonPrimitive.content)
    }

    /** The phone signed in (its session saved as pairing saves it), then started from the launcher. */
    private fun signedInHost(): Pair<AppHost, CloudSession> {
        val session = session("device_phone")
        // "legacy" is the profile whose session the app reads, as the pairing test asserts by
        // loading the bound session back from it.
        SessionStore(context, "legacy").save(session)
        // The phone is online: its default network is validated, which WorkManager's network constraint asks for.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Waiting for loaded means no test acts on the default ScreenState.
        return AppHost().also { it.settle { it.model.state.value.loaded } } to session
    }

    private fun AppHost.state() = model.state.value

    private fun AppHost.write(text: String, newMemo: Boolean = false) {
        // A new memo is made only on request or when none is open; waiting for a different memoId
        // with entrySwitching false makes sure the edit lands in the new memo, not the previous
        // one.
        if (newMemo || state().editor == null) {
            val before = state().editor?.memoId
            model.newMemo()
            settle { state().editor != null && state().editor?.memoId != before && !state().entrySwitching }
        }
        model.edit(text)
        // Both conditions are needed, since a saved status alone could be left over from the
        // previous save.
        settle { state().saveStatus == "已保存到本机" && state().snapshot.memos.any { it.text == text } }
    }

    /** Runs the main looper (WorkManager's delays and the model's Refresh) until the relay and the phone agree. */
    private fun AppHost.synced(done: () -> Boolean) =
        settle(30_000) { done() && !CloudStatus.busy.value && CloudStatus.message.value == clean }

    private fun JsonObject.text() = getValue("text").jsonPrimitive.content
    private fun JsonObject.ids(key: String) = getValue(key).jsonArray.map { it.jsonPrimitive.content }

    /**
     * Writes a real 4×3 PNG to the same cache file on every call.
     */
    private fun png(): File = File(context.cacheDir, "dot.png").apply {
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun memosTagsAndAttachmentsSyncUpAndDown() {
        val (host, _) = signedInHost()
        val png = png()
        host.write("带图片的第一条")
        host.model.importAttachment(Uri.fromFile(png))
        // Import runs asynchronously, so the test waits until the memo lists an attachment.
        host.settle { host.state().snapshot.memos.single().attachmentIds.isNotEmpty() }
        host.write("第二条", newMemo = true)
        host.model.openTags(attachToEditor = true)
        host.model.tagName("工作")
        host.model.saveTag()
        // The panel was opened with attachToEditor = true, so saving 工作 should also put it on the
        // second memo; the wait covers both the tag and the saved draft.
        host.settle { host.state().editor?.tagIds?.size == 1 && host.state().saveStatus == "已保存到本机" }
        host.model.closeTags()
        val tag = host.state().snapshot.tags.single()
        val asset = host.state().snapshot.assets.single()

        // SyncWorker, scheduled by the saves, pushes both memos, the tag and the picture.
        host.synced { relay.memos(vault).size == 2 && relay.tags(vault).size == 1 && relay.assets(vault).size == 1 &&
            relay.memos(vault).any { it.text() == "第二条" && it.ids("tagIds") == listOf(tag.tagId) } }
        val first = relay.memos(vault).single { it.text() == "带图片的第一条" }
        assertEquals(listOf(asset.assetId), first.ids("attachmentIds"))
        assertEquals("工作", relay.tags(vault).single().getValue("name").jsonPrimitive.content)
        // The bytes are compared, not just the asset id, so the picture must have been uploaded
        // whole.
        assertArrayEquals(png.readBytes(), relay.assetBytes(vault, asset.assetId))

        // Another device edits the first memo; the next run brings it down and the Refresh shows it.
        val memoId = first.getValue("memoId").jsonPrimitive.content
        // putMemo writes a newer revision of the same memo id; schedule starts a run, since no
        // local change would trigger one.
        relay.putMemo(vault, "另一台设备改过的第一条", memoId)
        SyncWorker.schedule(context)
        host.synced { host.state().snapshot.memos.any { it.memoId == memoId && it.text == "另一台设备改过的第一条" } }

        // A second device signed in to the same vault bootstraps all of it from a snapshot.
        val second = LocalStore(context, "second-device.sqlite", "second", File(context.filesDir, "second-attachments"))
        // The second store has its own database, profile and attachment folder, and CloudSync runs
        // directly; pending 0 with no errors means the bootstrap finished.
        val report = CloudSync(context, second, SessionStore(context, "second").apply { save(session("device_second")) }.load()!!).run()
        assertEquals(0, report.pending)
        assertTrue(report.errors.isEmpty())
        val snapshot = second.snapshot()
        assertEquals(setOf("另一台设备改过的第一条", "第二条"), snapshot.memos.map { it.text }.toSet())
        assertEquals(listOf("工作"), snapshot.tags.map { it.name })
        assertEquals(listOf(tag.tagId), snapshot.memos.single { it.text == "第二条" }.tagIds)
        // Downloaded attachments are stored under their sha256 as the file name in the store's
        // attachment directory.
        assertArrayEquals(png.readBytes(), File(second.attachmentDirectory, snapshot.assets.single().sha256).readBytes())

        // A store upgraded from version 1 keeps remote shadows that have no sequence row; each still shows once.
        val database = second.writableDatabase
        // Copying confirmed memos into remote_shadow and dropping every sequence row recreates
        // such a store; equal COUNT(*) and COUNT(DISTINCT object_id) means no object appears twice
        // in effective_remote_shadow.
        database.execSQL("INSERT OR REPLACE INTO remote_shadow SELECT id,shadow_revision,payload FROM active_confirmed WHERE kind='memo'")
        database.execSQL("DELETE FROM shadow_sequences")
        database.rawQuery("SELECT COUNT(*),COUNT(DISTINCT object_id) FROM effective_remote_shadow", null).use { cursor ->
            assertTrue(cursor.moveToFirst() && cursor.getInt(0) == cursor.getInt(1))
        }
        // Closing releases the second database file before the next test.
        second.close()
    }

    @Test
    fun aStaleEditBecomesAConflictCopyAndBothInputsStay() {
        val (host, _) = signedInHost()
        host.write("原文")
        host.synced { relay.memos(vault).singleOrNull()?.text() == "原文" }
        val memoId = host.state().editor!!.memoId

        // Another device edits the memo; this phone's edit still names the revision it started from.
        relay.putMemo(vault, "另一台设备的修改", memoId)
        // This edit is still based on the revision the phone last saw, which the relay now holds
        // as outdated.
        host.model.edit("本机的修改")
        host.synced { relay.memos(vault).size == 2 && host.state().snapshot.memos.size == 2 }
        // The relay records the refused write as a receipt with status conflict_copy, and its
        // current object is the copy it created.
        val receipt = relay.receipts(vault).values.single { it.getValue("status").jsonPrimitive.content == "conflict_copy" }
        val copy = receipt.getValue("current").jsonObject
        assertEquals("本机的修改", copy.text())
        assertEquals(memoId, copy.getValue("conflictOrigin").jsonObject.getValue("sourceMemoId").jsonPrimitive.content)
        assertEquals("另一台设备的修改", relay.memo(vault, memoId)!!.text())
        val memos = host.state().snapshot.memos.associate { it.memoId to it.text }
        // The phone ends with two memos: the original id carries the other device's text and the
        // copy's new id carries the local text.
        assertEquals(mapOf(memoId to "另一台设备的修改", copy.getValue("memoId").jsonPrimitive.content to "本机的修改"), memos)
        // The editor keeps showing the local text after the copy is made.
        assertEquals("本机的修改", host.state().editor?.text)
    }

    @Test
    fun aChangedRepositoryPausesSyncUntilThisVersionIsAdopted() {
        // With github_ref_changed queued before sign-in, the first sync run ends with the review
        // flag raised instead of pushing.
        relay.failNext("github_ref_changed")
        val (host, _) = signedInHost()
        host.write("暂停期间写的")
        host.settle(30_000) { CloudStatus.repositoryReviewRequired.value && !CloudStatus.busy.value }
        assertEquals("GitHub 私仓尚未确认：GitHub 私仓已在别处产生新提交，自动同步已暂停；请在网页的「连接」页核对后处理",
            CloudStatus.message.value)

        // A later run leaves the relay alone (SyncWorker returns before this while the review flag is stored).
        assertFalse(runBlocking { CloudStatus.run(context, context.store) })
        assertEquals("GitHub 私仓在外部发生了变化；自动同步已暂停。请在网页的「数据与设备」核对后处理", CloudStatus.message.value)
        assertTrue(relay.memos(vault).isEmpty())

        // Adopting clears the pause, and the memo written during it is then pushed.
        host.model.adoptRepositoryVersion()
        host.synced { relay.memos(vault).singleOrNull()?.text() == "暂停期间写的" }
        assertFalse(CloudStatus.repositoryReviewRequired.value)
        // The flag is cleared in the store as well as in the flow.
        assertFalse(context.store.repositoryReviewRequired())
    }

    @Test
    fun pairingClaimsPollsBindsAndThenSyncs() {
        // No session is saved here, so the host starts signed out and the first memo exists only
        // locally.
        val host = AppHost().also { it.settle { it.model.state.value.loaded } }
        host.write("配对前写的")
        // What a scanned QR code would give, made in code (PairingPayload.parse's literals are withheld).
        val pairing = relay.createPairing(approveOnClaim = false)
        val payload = PairingPayload(pairing.origin, pairing.pairingId, pairing.secret)
        val model = host.model
        // The same owner identity is passed to claim, bind and the sync run.
        val owner = model.profiles.identity()
        fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

        val claim = io { EditorModelClaimTask(model, owner, payload, model.sessions)() }
        assertEquals(relay.confirmCode(pairing.pairingId), claim.confirmCode)
        // A second scan of the same code (another claim secret) is refused: pairWithQr shows 这个二维码已被另一台设备扫描。 for this code.
        val taken = assertThrows(CloudException::class.java) { io { EditorModelClaimTask(model, owner, payload, model.sessions)() } }
        // A second claim of the same pairing fails with pairing_already_claimed.
        assertEquals("pairing_already_claimed", taken.code)

        // Before approval the pair step fails with status 409 and pairing_not_approved; after
        // approvePairing the same call returns a session.
        val waiting = assertThrows(CloudException::class.java) { io { EditorModelPairTask(payload, claim)() } }
        assertEquals(409 to "pairing_not_approved", waiting.status to waiting.code)
        relay.approvePairing(pairing.pairingId)
        val session = io { EditorModelPairTask(payload, claim)() }
        // Binding saves the session under the "legacy" profile with the device id from
        // model.sessions, which the next asserts check.
        io { EditorModelBindTask(model, owner, session, model.sessions)() }
        assertEquals(session, SessionStore(context, "legacy").load())
        assertEquals(relay.origin to pairing.vaultId, session.origin to session.identity.vaultId)
        assertEquals(model.sessions.deviceId(), session.identity.deviceId)

        // Then sync runs as pairWithQr starts it.
        assertTrue(io { CloudStatus.run(context, model.store, owner) })
        assertEquals(clean, CloudStatus.message.value)
        assertEquals(listOf("配对前写的"), relay.memos(vault).map { it.text() })
    }

    @Test
    fun aSessionTheRelayNoLongerKnowsAsksToSignInAgain() {
        val (host, session) = signedInHost()
        host.write("第一条")
        host.synced { relay.memos(vault).size == 1 }
        // Once the token is revoked, later syncs fail; the relay keeps only the first memo while
        // the phone keeps both.
        relay.revokeSession(session.token)
        host.write("登录过期后写的", newMemo = true)
        host.settle(30_000) { CloudStatus.message.value == "登录已过期，请重新登录；本机记录已保留" && !CloudStatus.busy.value }
        assertEquals(listOf("第一条"), relay.memos(vault).map { it.text() })
        assertEquals(setOf("第一条", "登录过期后写的"), host.state().snapshot.memos.map { it.text }.toSet())
    }
}
