package com.jalvovia.app

import android.graphics.Bitmap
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** The app's cloud path (pairing tasks, SessionStore, SyncWorker, CloudStatus, CloudSync) against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CloudSyncTest {
    private val context get() = RuntimeEnvironment.getApplication() as JalvoViaApplication
    private val clean = "已写入并校验 GitHub 私仓"
    private lateinit var relay: RelayStandIn

    @Before
    fun start() {
        relay = RelayStandIn(File(System.getProperty("build.dir") ?: "target", "relay"))
        relay.trustInThisJvm()
        CloudStatus.message.value = "尚未连接 GitHub 私仓"
        CloudStatus.busy.value = false
        CloudStatus.repositoryReviewRequired.value = false
    }

    @After
    fun stop() = relay.stop()

    private val vault get() = relay.vaultId()

    /** A session of the stand-in's account, as a completed pairing gives it. */
    private fun session(deviceId: String): CloudSession = relay.signIn(deviceId = deviceId).let {
        CloudSession(relay.origin, Domain.json.decodeFromJsonElement(CloudIdentity.serializer(), it.getValue("identity")),
            it.getValue("token").jsonPrimitive.content)
    }

    /** The phone signed in (its session saved as pairing saves it), then started from the launcher. */
    private fun signedInHost(deviceId: String = "device_phone"): Pair<AppHost, CloudSession> {
        val session = session(deviceId)
        SessionStore(context, "legacy").save(session)
        return AppHost().also { it.settle { it.model.state.value.loaded } } to session
    }

    private fun AppHost.state() = model.state.value

    private fun AppHost.write(text: String, newMemo: Boolean = false) {
        if (newMemo || state().editor == null) {
            val before = state().editor?.memoId
            model.newMemo()
            settle { state().editor != null && state().editor?.memoId != before && !state().entrySwitching }
        }
        model.edit(text)
        settle { state().saveStatus == "已保存到本机" && state().snapshot.memos.any { it.text == text } }
    }

    /** Runs the main looper (WorkManager's delays and the model's Refresh) until the relay and the phone agree. */
    private fun AppHost.synced(timeout: Long = 30_000, done: () -> Boolean) = try {
        settle(timeout) { done() && !CloudStatus.busy.value && CloudStatus.message.value == clean }
    } catch (e: IllegalStateException) {
        println("DBG message=" + CloudStatus.message.value + " busy=" + CloudStatus.busy.value + " seq=" + relay.sequence(vault) + " memos=" + relay.memos(vault))
        androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("jalvovia-cloud-sync-legacy").get().forEach { println("DBG work $it") }
        androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("jalvovia-cloud-periodic-legacy").get().forEach { println("DBG work $it") }
        throw e
    }

    private fun JsonObject.text() = getValue("text").jsonPrimitive.content
    private fun JsonObject.ids(key: String) = getValue(key).jsonArray.map { it.jsonPrimitive.content }

    private fun png(): File = File(context.cacheDir, "dot.png").apply {
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun memosTagsAndAttachmentsSyncUpAndDown() {
        val (host, _) = signedInHost()
        host.write("带图片的第一条")
        host.model.importAttachment(Uri.fromFile(png()))
        host.settle { host.state().snapshot.memos.single().attachmentIds.isNotEmpty() }
        host.write("第二条", newMemo = true)
        host.model.openTags(attachToEditor = true)
        host.model.tagName("工作")
        host.model.saveTag()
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
        assertArrayEquals(png().readBytes(), relay.assetBytes(vault, asset.assetId))

        // Another device edits the first memo; the next run brings it down and the Refresh shows it.
        val memoId = first.getValue("memoId").jsonPrimitive.content
        relay.putMemo(vault, "另一台设备改过的第一条", memoId)
        SyncWorker.schedule(context)
        host.synced { host.state().snapshot.memos.any { it.memoId == memoId && it.text == "另一台设备改过的第一条" } }

        // A second device signed in to the same vault bootstraps all of it from a snapshot.
        val second = LocalStore(context, "second-device.sqlite", "second", File(context.filesDir, "second-attachments"))
        val report = CloudSync(context, second, session("device_second")).run()
        assertEquals(0, report.pending)
        assertTrue(report.errors.isEmpty())
        val snapshot = second.snapshot()
        assertEquals(setOf("另一台设备改过的第一条", "第二条"), snapshot.memos.map { it.text }.toSet())
        assertEquals(listOf("工作"), snapshot.tags.map { it.name })
        assertEquals(listOf(tag.tagId), snapshot.memos.single { it.text == "第二条" }.tagIds)
        assertArrayEquals(png().readBytes(), File(second.attachmentDirectory, snapshot.assets.single().sha256).readBytes())
        second.close()
    }
}
