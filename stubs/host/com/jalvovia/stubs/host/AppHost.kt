package com.jalvovia.stubs.host

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.jalvovia.app.EditorModel
import com.jalvovia.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Host stand-in (Robolectric is the phone here). Does the host's part for a test: starts the androidx-startup provider (WorkManager), starts
 * MainActivity as the launcher or an intent would, and reads and drives its Compose tree.
 */
class AppHost(intent: Intent? = null) {
    val controller: ActivityController<MainActivity>

    init {
        if (RuntimeEnvironment.getApplication() !== startedFor) {
            // Each test has a new application, and a phone never has a second one: the process-wide
            // singletons of androidx.startup, WorkManager and the view model factory are reset first.
            listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", ViewModelProvider.AndroidViewModelFactory::class.java to "_instance").forEach { (type, name) ->
                type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
            // Compose's main dispatcher is process-wide too; a dispatch it had posted when the last
            // test's looper was cleared would otherwise hold it forever.
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
                AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.set(dispatcher, false)
            }
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalvovia.app.androidx-startup")
            startedFor = RuntimeEnvironment.getApplication()
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: launcherIntent()).setup()
        settle()
    }

    val activity: MainActivity get() = controller.get()
    val model: EditorModel get() = activity.viewModels()

    /** Runs the main looper and gives the model's IO work time until [done] holds. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(timeoutMillis: Long = 10_000, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMillis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
            // The paused looper runs no view traversal, so Compose lays out here, as a frame would.
            findRoot(activity.window.decorView)?.measureAndLayoutForTest()
        } while (!done() && System.currentTimeMillis() < end)
        check(done()) { "condition not reached; state: ${model.state.value}" }
    }

    fun nodes(): List<SemanticsNode> {
        val root = findRoot(activity.window.decorView) ?: return emptyList()
        return buildList {
            fun walk(node: SemanticsNode) { add(node); node.children.forEach(::walk) }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
        }
    }

    fun node(tag: String): SemanticsNode = nodes().single { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun has(tag: String) = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun click(tag: String) {
        node(tag).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(tag: String, text: String) {
        node(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    private fun findRoot(view: View): RootForTest? {
        if (view is RootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    companion object {
        private var startedFor: Any? = null

        fun launcherIntent(): Intent {
            val context = RuntimeEnvironment.getApplication()
            return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        }
    }
}

private fun MainActivity.viewModels(): EditorModel = ViewModelProvider(this)[EditorModel::class.java]
