// Host stand-in: starts the app as the phone's launcher would (or with the write shortcut or a
// shared text), prints the screen's texts and saves a screenshot. Run:
//   mvn -q test -Dtest=StartApp [-Dstart.action=com.jalvovia.WRITE] [-Dstart.text="…"]
package com.jalvovia.stubs.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val intent = AppHost.launcherIntent()
        System.getProperty("start.action")?.let { intent.setAction(it).removeCategory(Intent.CATEGORY_LAUNCHER) }
        System.getProperty("start.text")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it).removeCategory(Intent.CATEGORY_LAUNCHER)
        }
        val host = AppHost(intent)
        host.settle { host.model.state.value.let { it.loaded && !it.entrySwitching } }
        host.texts().forEach(::println)
        val view = host.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "target/screen.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
