/*
 * Lays out one tag row with its path filling the remaining width and its count pushed to the end.
 */
package com.jalvovia.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun TagRowLabel(row: TagRow) {
  Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(row.path, modifier = Modifier.weight(1f))
    Text(row.count.toString())
  }
}
