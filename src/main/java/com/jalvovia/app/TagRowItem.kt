/*
 * Renders one row of a lazy tag list. The wide left button passes the row to the caller's select
 * callback, and the right button hands its tag to the editor model for editing. Test tags carry
 * the tag id so each row can be found.
 */
package com.jalvovia.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class TagRowItem(
    private val items: List<TagRow>,
    private val onSelect: (TagRow) -> Unit,
    private val model: EditorModel,
) {
  @Composable
  operator fun invoke(
      scope: LazyItemScope,
      index: Int,
  ) {
    // The index must lie within items; an index out of range throws.
    val row = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().testTag("tag-row-${row.tag.tagId}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      TextButton(
          onClick = { onSelect(row) },
          modifier = Modifier.weight(1f),
      ) {
        TagRowLabel(row)
      }
      TextButton(
          onClick = { model.editTag(row.tag) },
          modifier = Modifier.testTag("tag-edit-${row.tag.tagId}"),
      ) {
        Text("Edit")
      }
    }
  }
}
