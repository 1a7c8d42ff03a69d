/*
 * Drives the main screen through AppHost to check three paths: a memo typed into the editor is
 * stored and listed, tags are created and listed by sort order and search text, and a camera frame
 * reaches the QR analyzer. Each test starts a fresh host and reads results both from the model's
 * state and from the Compose semantics tree.
 */
package com.jalvovia.app

import android.Manifest
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvovia.stubs.host.AppHost
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalvoViaScreenTest {
    /**
     * Waits until the model reports its store loaded; settle throws if that takes more than its
     * ten-second default.
     */
    private fun start() = AppHost().also { host -> host.settle { host.model.state.value.loaded } }

    @Test
    fun typingInTheEditorStoresTheMemoAndListsIt() {
        val host = start()
        host.click("new-memo")
        host.settle { host.has("editor") }
        host.type("editor", "屏幕上写的")
        // Saving runs off the main thread, so the test settles until the memo shows up in the
        // model rather than checking right away.
        host.settle { host.model.state.value.snapshot.memos.any { it.text == "屏幕上写的" } }
        // single() also checks that exactly one memo exists, which holds because each test starts
        // with a fresh application.
        val memo = host.model.state.value.snapshot.memos.single()
        host.settle { host.has("memo-${memo.memoId}") }
        assertTrue(host.texts().contains("已保存到本机"))
    }

    @Test
    fun tagsPanelCreatesTagsAndListsThemBySort() {
        val host = start()
        host.click("tags-open")
        for (name in listOf("乙", "甲")) {
            host.type("tag-name", name)
            host.click("tag-save")
            host.settle { host.model.state.value.snapshot.tags.any { it.name == name } }
        }
        // Maps each tag-row- test tag back to the tag's name through the snapshot, in tree order,
        // which is the order shown; single() throws if a row matches no tag or more than one.
        fun rows() = host.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
            .filter { it.startsWith("tag-row-") }
            .map { tag -> host.model.state.value.snapshot.tags.single { "tag-row-${it.tagId}" == tag }.name }
        // Paths sort by code point: 乙 (U+4E59) before 甲 (U+7532).
        assertEquals(listOf("乙", "甲"), rows())
        host.click("tag-sort-NAME_DESC")
        assertEquals(listOf("甲", "乙"), rows())
        host.type("tag-search", "甲")
        assertEquals(listOf("甲"), rows())
    }

    @Test
    fun scannerHandsCameraFramesToTheQrAnalyzer() {
        val host = start()
        // The permission is granted before the scan click, so the scanner can bind its analysis.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertNull(ImageAnalysis.bound)
        host.click("scan")
        val analysis = ImageAnalysis.bound!!
        assertTrue(host.has("scanner"))

        // A real QR frame is decoded; its text is no pairing code, so nothing is handed on.
        val matrix = QRCodeWriter().encode("jalvovia://pair?no=1", BarcodeFormat.QR_CODE, 240, 240)
        // Builds one luminance byte per pixel, row-major: index 241 is x 1, y 1; a dark module
        // gives 0 and a light one gives -1 (0xFF).
        val pixels = ByteArray(240 * 240) { if (matrix[it % 240, it / 240]) 0 else -1 }
        val closed = CountDownLatch(1)
        val frame = object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(pixels)
                override val rowStride = 240
                override val pixelStride = 1
            })
            override val width = 240
            override val height = 240
            override val imageInfo = object : ImageInfo { override val rotationDegrees = 90 }
            override fun close() = closed.countDown()
        }
        // deliver returns true only when an analyzer is set, so this also shows the scanner
        // installed one.
        assertTrue(analysis.deliver(frame))
        // The analyzer runs on its executor, so the test waits for it to close the frame rather
        // than assuming it already has.
        assertTrue(closed.await(10, TimeUnit.SECONDS))
        host.settle()
        assertTrue(host.has("scanner"))
        assertNull(host.model.state.value.message)

        // Leaving the scanner should unbind its analysis, which leaves bound null again.
        host.click("pairing-cancel")
        assertFalse(host.has("scanner"))
        assertNull(ImageAnalysis.bound)
    }
}
