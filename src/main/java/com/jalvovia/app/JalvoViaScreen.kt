/*
 * Renders the main screen from EditorModel's state flow. From top to bottom it shows a status bar,
 * pairing controls, a repository-review button, the open editor or the buttons that start one, the
 * tag panel, pending shares and the stored memos. Every tap or keystroke calls an EditorModel
 * method, and the screen then redraws from the ScreenState the model publishes. The composables
 * keep only short-lived UI values, such as the scanning flag, the tag search text and the sort
 * choice. The sync message and the busy and review flags come from CloudStatus's process-wide
 * flows instead of ScreenState.
 */
package com.jalvovia.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageAnalysis
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalvovia.domain.Domain
import com.jalvovia.domain.MemoQuery
import java.util.concurrent.Executors

@Composable
fun JalvoViaScreen(model: EditorModel) {
  // Collecting the flow here recomposes the whole screen on each new ScreenState, and every
  // section below reads from this one value.
  val state by model.state.collectAsState()
  Surface(modifier = Modifier.fillMaxSize()) {
    // Because this Column scrolls vertically, any scrollable child needs a bounded height, which
    // is why the tag LazyColumn is capped with heightIn(max = 320.dp).
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      StatusSection(state)
      // Once a user is signed in, the section still stays while a confirmation code or pairing
      // message is set, so the pairing's outcome stays readable; with a user and neither value it
      // disappears.
      if (state.cloudUser == null || state.confirmCode != null || state.message != null) PairingSection(state, model)
      RepositoryReview(model)
      val editor = state.editor
      // With no open draft only two buttons show; openTags is called with its default argument
      // here, whereas the editor's tag button passes attachToEditor = true.
      if (editor != null) {
        EditorSection(state, editor, model)
      } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Button(onClick = { model.newMemo() }, modifier = Modifier.testTag("new-memo")) { Text("新记录") }
          TextButton(onClick = { model.openTags() }, modifier = Modifier.testTag("tags-open")) { Text("标签") }
        }
      }
      if (state.tagsVisible) TagsPanel(state, model)
      // Each pending share is listed by its first line, and tapping it hands the share id to
      // openPendingShare; the editor tests show a share arriving during a memo switch waits here
      // until opened.
      state.pendingShares.forEach { share ->
        TextButton(
            onClick = { model.openPendingShare(share.id) },
            modifier = Modifier.fillMaxWidth().testTag("share-${share.id}"),
        ) {
          // trim() drops leading blank lines so the label is not empty when text has them;
          // lineSequence() yields at least one element even for an empty string, so first() has
          // something to return.
          Text(share.text.trim().lineSequence().first(), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
        }
      }
      HorizontalDivider()
      // The memo list is queried afresh with a default MemoQuery on each recomposition; the editor
      // tests expect the most recently written memo first.
      Domain.query(state.snapshot.memos, state.snapshot.tags, MemoQuery()).forEach { memo ->
        TextButton(
            onClick = { model.open(memo.memoId) },
            modifier = Modifier.fillMaxWidth().testTag("memo-${memo.memoId}"),
        ) {
          Text(memo.text.trim().lineSequence().first(), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
        }
      }
    }
  }
}

@Composable
private fun StatusSection(state: ScreenState) {
  val context = LocalContext.current
  // The flag lives only in this composition and starts false, so the offline icon shows until
  // OnlineNetworkCallback first sets it.
  val online = remember { mutableStateOf(false) }
  DisposableEffect(context) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val callback = OnlineNetworkCallback(online)
    // If the ConnectivityManager is null the safe call skips registration and the flag stays
    // false.
    manager?.registerDefaultNetworkCallback(callback)
    // The DisposableEffect's result runs when the effect is disposed, that is when context changes
    // or this section leaves composition.
    NetworkCallbackRemover(manager, callback)
  }
  val cloudMessage by CloudStatus.message.collectAsState()
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Icon, description and test tag all switch on the same flag, so UI tests can look for the
    // "online" or "offline" tag.
    Image(
        painter = painterResource(if (online.value) R.drawable.ic_note_sync else R.drawable.ic_note_offline),
        contentDescription = if (online.value) "在线" else "离线",
        modifier = Modifier.size(24.dp).testTag(if (online.value) "online" else "offline"),
    )
    Text(state.saveStatus, modifier = Modifier.testTag("save-status"))
  }
  state.cloudUser?.let { Text(it, modifier = Modifier.testTag("cloud-user")) }
  Text(cloudMessage, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("cloud-message"))
  // error and entryMessage both use the error color but come from different paths: error from
  // saves and imports, entryMessage from refused or failed memo switches.
  state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
  state.entryMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("entry-message")) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditorSection(
    state: ScreenState,
    editor: EditorDraft,
    model: EditorModel,
) {
  // OpenDocument gives null when the user backs out of the picker; only a chosen uri reaches
  // importAttachment.
  val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    uri?.let { model.importAttachment(it) }
  }
  // The field shows editor.text from state and every change goes to model.edit, so what is typed
  // appears only after the model publishes it back.
  OutlinedTextField(
      value = editor.text,
      onValueChange = model::edit,
      placeholder = { Text("首个有效字符后开始记录") },
      minLines = 4,
      modifier = Modifier.fillMaxWidth().testTag("editor"),
  )
  // Both answers to an error: save the draft again, or keep it as a new memo (a recovered draft
  // whose memo changed elsewhere).
  if (state.error != null) {
    // retry saves the same draft again, while recoverAsNew keeps it under a new memo id with
    // conflictOrigin pointing at the original, as the failed-save test checks.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Button(onClick = { model.retry() }, modifier = Modifier.testTag("retry")) { Text("重试") }
      TextButton(onClick = { model.recoverAsNew() }, modifier = Modifier.testTag("recover-new")) { Text("另存为新记录") }
    }
  }
  EditorTags(state, editor, model)
  // Rows follow the draft's attachmentIds order; the label falls back from file name to media type
  // to the bare id when the asset is missing from the snapshot or lacks a name.
  editor.attachmentIds.forEach { id ->
    val asset = state.snapshot.assets.firstOrNull { it.assetId == id }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(asset?.fileName ?: asset?.mediaType ?: id, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
      TextButton(onClick = { model.removeAttachment(id) }, modifier = Modifier.testTag("attachment-remove-$id")) { Text("移除") }
    }
  }
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Button(onClick = { model.newMemo() }, modifier = Modifier.testTag("new-memo")) { Text("新记录") }
    // The picker offers only these MIME types; the import checks content itself, and the tests
    // show a plain-text file refused with the UNSUPPORTED_ATTACHMENT_FORMAT message.
    TextButton(
        onClick = { picker.launch(arrayOf("image/png", "image/jpeg", "audio/mpeg", "audio/wav", "audio/x-wav")) },
        modifier = Modifier.testTag("attach"),
    ) {
      Text("附件")
    }
    // Opening the panel with attachToEditor = true makes a tag saved there join this draft, as the
    // tag test checks for the tag named 自动.
    TextButton(onClick = { model.openTags(attachToEditor = true) }, modifier = Modifier.testTag("tags-open")) { Text("标签") }
    // fold closes the editor; the tests expect editor to become null while the memo stays in the
    // snapshot.
    TextButton(onClick = { model.fold() }, modifier = Modifier.testTag("fold")) { Text("收起") }
  }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditorTags(
    state: ScreenState,
    editor: EditorDraft,
    model: EditorModel,
) {
  // Archived tags are left out unless the draft already carries them, so a tag archived after
  // being applied can still be seen and toggled off.
  val tags = state.snapshot.tags.filter { it.archivedAt == null || it.tagId in editor.tagIds }
  if (tags.isEmpty()) return
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Each chip's label comes from Domain.tagPath over the whole snapshot tag list rather than
    // from tag.name alone.
    tags.forEach { tag ->
      FilterChip(
          selected = tag.tagId in editor.tagIds,
          onClick = { model.toggleTag(tag.tagId) },
          label = { Text(Domain.tagPath(tag.tagId, state.snapshot.tags)) },
          modifier = Modifier.testTag("editor-tag-${tag.tagId}"),
      )
    }
  }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagsPanel(
    state: ScreenState,
    model: EditorModel,
) {
  // rememberSaveable keeps the search text and sort across configuration changes; both reset when
  // the panel leaves composition after tagsVisible turns false.
  var query by rememberSaveable { mutableStateOf("") }
  var sort by rememberSaveable { mutableStateOf(TagSort.NAME_ASC) }
  HorizontalDivider()
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text("标签", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
    TextButton(onClick = { model.closeTags() }, modifier = Modifier.testTag("tags-close")) { Text("关闭") }
  }
  OutlinedTextField(
      value = query,
      onValueChange = { query = it },
      label = { Text("搜索") },
      singleLine = true,
      modifier = Modifier.fillMaxWidth().testTag("tag-search"),
  )
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Chips appear in TagSort's declaration order, and tapping one only changes the local sort,
    // which feeds browseTags below.
    TagSort.entries.forEach { choice ->
      FilterChip(
          selected = sort == choice,
          onClick = { sort = choice },
          label = {
            Text(
                when (choice) {
                  TagSort.NAME_ASC -> "名称 ↑"
                  TagSort.NAME_DESC -> "名称 ↓"
                  TagSort.COUNT_DESC -> "数量 ↓"
                  TagSort.COUNT_ASC -> "数量 ↑"
                },
            )
          },
          modifier = Modifier.testTag("tag-sort-${choice.name}"),
      )
    }
  }
  // Rows are recomputed from tags, counts, the search text and sort on each recomposition.
  val rows = browseTags(state.snapshot.tags, state.snapshot.tagCounts, query, sort)
  // Selecting a row makes it the parent of the tag in the form below.
  val rowItem = TagRowItem(rows, { row -> model.tagParent(row.tag.tagId) }, model)
  LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).testTag("tag-list")) {
    items(rows.size) { index -> rowItem(this, index) }
  }
  // The form lives in ScreenState; typing goes through model.tagName, so form.name always shows
  // the model's copy.
  val form = state.tagForm
  OutlinedTextField(
      value = form.name,
      onValueChange = model::tagName,
      label = { Text("名称") },
      singleLine = true,
      modifier = Modifier.fillMaxWidth().testTag("tag-name"),
  )
  // The parent line appears only when a parent is chosen; clearing it passes null to tagParent.
  form.parentId?.let { parentId ->
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("父标签：${Domain.tagPath(parentId, state.snapshot.tags)}", modifier = Modifier.weight(1f).testTag("tag-parent"))
      TextButton(onClick = { model.tagParent(null) }, modifier = Modifier.testTag("tag-parent-clear")) { Text("清除") }
    }
  }
  // tagError carries refusals such as a name already used at the same level, or a tag that changed
  // since it was opened for editing; the tests expect the typed input to remain.
  state.tagError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("tag-error")) }
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Save is disabled while tagSaving is true, so a second tap cannot start another save before
    // the first ends.
    Button(onClick = { model.saveTag() }, enabled = !state.tagSaving, modifier = Modifier.testTag("tag-save")) { Text("保存") }
    // A form holding an existing tag (from a row's Edit) can go back to a new one.
    if (form.tagId != null) {
      // editTag(null) turns the form back into one for a new tag, as the tag test does before
      // saving 自动.
      TextButton(onClick = { model.editTag(null) }, modifier = Modifier.testTag("tag-new")) { Text("新标签") }
    }
  }
  HorizontalDivider()
}

@Composable
private fun PairingSection(
    state: ScreenState,
    model: EditorModel,
) {
  val context = LocalContext.current
  // busy is CloudStatus's process-wide flag; the scan button is hidden while it is set.
  val busy by CloudStatus.busy.collectAsState()
  // The scanning flag is saveable, so an open scanner survives a configuration change.
  var scanning by rememberSaveable { mutableStateOf(false) }
  // A denied permission changes nothing: scanning stays false and the scan button remains.
  val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) scanning = true
  }
  if (state.cloudUser == null && !scanning && !busy) {
    // When camera permission is already granted the scanner opens at once; otherwise the system
    // prompt runs first and the launcher's callback opens it on grant.
    Button(
        onClick = {
          if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanning = true
          } else {
            permission.launch(Manifest.permission.CAMERA)
          }
        },
        modifier = Modifier.testTag("scan"),
    ) {
      Text("扫码登录")
    }
  }
  if (scanning) {
    // A result clears scanning, which removes QrScanner from composition and disposes its
    // analysis, then hands the raw text to pairWithQr; the model decides whether it is a pairing
    // code, and the tests show a plain URL refused with a message.
    QrScanner { raw ->
      scanning = false
      model.pairWithQr(raw)
    }
  }
  // The claim step returns this code, and the pairing test checks that it matches the relay's code
  // for the same pairing.
  state.confirmCode?.let {
    Text(it, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.testTag("confirm-code"))
  }
  state.message?.let { Text(it, modifier = Modifier.testTag("pairing-message")) }
  // Cancel stops the scanner, or a pairing between the scan and the phone's sign-in.
  if (scanning || state.confirmCode != null || (busy && state.cloudUser == null)) {
    // scanning is reset here because it is local to this composable; cancelPairing handles the
    // model's side.
    TextButton(
        onClick = {
          scanning = false
          model.cancelPairing()
        },
        modifier = Modifier.testTag("pairing-cancel"),
    ) {
      Text("取消")
    }
  }
}

@Composable
private fun QrScanner(onResult: (String) -> Unit) {
  // rememberUpdatedState lets the effect, keyed on Unit and so started once, call the newest
  // onResult without rebinding the analysis.
  val result by rememberUpdatedState(onResult)
  DisposableEffect(Unit) {
    // Frames are decoded off the main thread; PairingQrAnalyzer posts its result back to it.
    val executor = Executors.newSingleThreadExecutor()
    val analysis = ImageAnalysis()
    analysis.setAnalyzer(executor, PairingQrAnalyzer { raw -> result(raw) })
    ImageAnalysis.bind(analysis)
    // Dispose unbinds the analysis before clearing its analyzer and shutting down the executor, so
    // frame delivery stops before the thread that decodes frames goes away.
    onDispose {
      ImageAnalysis.unbind(analysis)
      analysis.clearAnalyzer()
      executor.shutdown()
    }
  }
  // The Box only draws a black area tagged "scanner"; no camera preview is attached to it here.
  Box(modifier = Modifier.fillMaxWidth().height(240.dp).background(Color.Black).testTag("scanner"))
}

@Composable
private fun RepositoryReview(model: EditorModel) {
  // The flag is raised when sync finds the repository changed elsewhere; the cloud test shows
  // adoptRepositoryVersion clears it in both the flow and the store and lets sync resume.
  val reviewRequired by CloudStatus.repositoryReviewRequired.collectAsState()
  if (reviewRequired) {
    Button(onClick = { model.adoptRepositoryVersion() }, modifier = Modifier.testTag("adopt-repository")) {
      Text("采用 GitHub 私仓的版本")
    }
  }
}
