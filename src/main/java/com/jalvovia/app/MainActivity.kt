/*
 * Entry activity that first checks whether the application store opens. On failure it shows a
 * recovery screen, carrying any shared text, that recreates the activity on retry. Otherwise it
 * routes write-shortcut and shared-text intents to EditorModel and renders the editor.
 */
package com.jalvovia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
  private val model by viewModels<EditorModel>()
  private var storageAvailable = false
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    storageAvailable = runCatching { (application as JalvoViaApplication).store }.isSuccess
    if (!storageAvailable) {
      setContent { MaterialTheme { StorageRecoveryFailure(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()) { recreate() } } }
      return
    }
    // Only on first creation, so a rotation or restored state does not open a second memo for the
    // same intent.
    if (savedInstanceState == null) handleIntent(intent)
    setContent { MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xff32765f), background = Color(0xfff8f7f3), surface = Color(0xfff8f7f3))) { JalvoViaScreen(model) } }
  }
  /**
   * setIntent keeps getIntent current for later reads; intents arriving while storage failed are
   * not handled.
   */
  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); if (storageAvailable) handleIntent(intent) }
  private fun handleIntent(intent: Intent) {
    when (intent.action ?: return) {
      "com.jalvovia.WRITE" -> model.newMemo(restoreOpen = true)
      // Only text/plain shares with a non-null text extra start a memo; others are ignored.
      Intent.ACTION_SEND -> if (intent.type == "text/plain") intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let { model.newMemo(sharedText = it) }
    }
  }
}
