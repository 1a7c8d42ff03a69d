/*
 * Checks how the app starts: a normal launch shows the memo screen, and a database file that
 * cannot be opened shows a recovery screen that still shows the shared text. A retry after the
 * file is moved aside opens the store.
 */
package com.jalvovia.app

import android.content.Intent
import com.jalvovia.stubs.host.AppHost
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartShowsTheScreen() {
        val host = AppHost()
        host.settle { host.model.state.value.loaded }
        assertTrue(host.has("new-memo"))
        assertFalse(host.has("storage-retry"))
    }

    @Test
    fun corruptStoreShowsRecoveryWithTheSharedText() {
        val context = RuntimeEnvironment.getApplication()
        // A fresh application may have no database folder yet, so it is created before the file is
        // written.
        val database = context.getDatabasePath("jalvovia.sqlite").apply { parentFile!!.mkdirs() }
        // The bad file is written before AppHost starts, so the first attempt to open the store
        // fails.
        database.writeText("not a database at all")
        val share = Intent(Intent.ACTION_SEND).setClass(context, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "别丢了这段文字")
        val host = AppHost(share)
        assertTrue(host.texts().contains("别丢了这段文字"))
        // The memo screen's button is absent while recovery is shown.
        assertFalse(host.has("new-memo"))
        // Once the file is set aside, the retry opens the store and the screen.
        database.renameTo(File(database.path + ".kept"))
        host.click("storage-retry")
        assertTrue(host.has("new-memo"))
    }
}
