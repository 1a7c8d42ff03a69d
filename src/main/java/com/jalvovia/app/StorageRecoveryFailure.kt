/*
 * Shows a full-screen failure when local data cannot be opened, together with any shared text that
 * arrived and a retry button whose action the caller supplies. The screen keeps no state of its
 * own; a null text hides the shared-text block.
 */
package com.jalvovia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun StorageRecoveryFailure(
    text: String?,
    onRetry: () -> Unit,
) {
  Surface(modifier = Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
          "无法打开本机资料，请保留应用数据。",
          color = MaterialTheme.colorScheme.error,
          modifier = Modifier.testTag("storage-error"),
      )
      // The shared text is shown selectable so it can be copied before the app is left.
      if (text != null) {
        // SelectionContainer lets the whole shared text be long-pressed and selected.
        SelectionContainer {
          Text(text, modifier = Modifier.testTag("storage-shared-text"))
        }
      }
      // onRetry is passed through unchanged; what retrying reopens is decided by the caller.
      Button(onClick = onRetry, modifier = Modifier.testTag("storage-retry")) {
        Text("重试")
      }
    }
  }
}
