/*
 * The explorer's dialogs: new folder and new file, the archive name for a batch compress, the
 * actions menu of one remote entry (with its rename and compress prompts), the properties of an
 * entry with its checksum and permissions, and the text editor.
 */
package com.prirerio.explorer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ExplorerDialogs(
    vm: ExplorerViewModel,
    showNewFolderDialog: MutableState<Boolean>,
    showNewFileDialog: MutableState<Boolean>,
    showBatchCompressDialog: MutableState<Boolean>,
    selectedForMenu: MutableState<RemoteEntry?>,
) {
    val renaming = remember { mutableStateOf<RemoteEntry?>(null) }
    val compressing = remember { mutableStateOf<RemoteEntry?>(null) }
    if (showNewFolderDialog.value) {
        NameDialog("New folder", "", { showNewFolderDialog.value = false }) { vm.createFolder(it) }
    }
    if (showNewFileDialog.value) {
        NameDialog("New file", "", { showNewFileDialog.value = false }) { vm.createFile(it) }
    }
    if (showBatchCompressDialog.value) {
        NameDialog("Compress selected", "archive.tar.gz", { showBatchCompressDialog.value = false }) {
            vm.batchCompressSelected(it)
        }
    }
    renaming.value?.let { entry ->
        NameDialog("Rename", entry.name, { renaming.value = null }) { vm.renameEntry(entry, it) }
    }
    compressing.value?.let { entry ->
        NameDialog("Compress", "${entry.name}.tar.gz", { compressing.value = null }) { vm.compressEntry(entry, it) }
    }
    selectedForMenu.value?.let { entry ->
        val close = { selectedForMenu.value = null }
        val isArchive = entry.name.endsWith(".tar.gz") || entry.name.endsWith(".tgz")
        val actions = listOfNotNull(
            "Open" to { if (entry.isDir) vm.navigateTo(entry.path) else vm.openTextEditor(entry) },
            if (entry.isDir) null else "Download" to { vm.downloadEntry(entry) },
            "Copy" to { vm.copyToClipboard(entry, isCut = false) },
            "Cut" to { vm.copyToClipboard(entry, isCut = true) },
            "Rename" to { renaming.value = entry },
            "Compress" to { compressing.value = entry },
            if (isArchive) "Extract here" to { vm.extractArchive(entry) } else null,
            "Properties" to { vm.openProperties(entry.path) },
            "Move to Trash" to { vm.deleteEntry(entry, trash = true) },
            "Delete" to { vm.deleteEntry(entry, trash = false) },
        )
        AlertDialog(
            onDismissRequest = close,
            title = { Text(entry.name) },
            text = {
                Column {
                    actions.forEach { (label, action) ->
                        TextButton(onClick = { close(); action() }) { Text(label) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Cancel") } },
        )
    }
    vm.propertiesState?.let { state -> PropertiesDialog(vm, state) }
    vm.editorState?.let { ed ->
        AlertDialog(
            onDismissRequest = { vm.closeEditor() },
            title = { Text(if (ed.content != ed.originalContent) "${ed.name} *" else ed.name) },
            text = {
                Column {
                    if (ed.loading || ed.saving) LinearProgressIndicator()
                    ed.error?.let { Text(it) }
                    OutlinedTextField(ed.content, { vm.updateEditorContent(it) }, Modifier.heightIn(min = 200.dp))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { vm.saveEditor() },
                    enabled = !ed.loading && !ed.saving && ed.error == null && ed.content != ed.originalContent,
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { vm.closeEditor() }) { Text("Close") } },
        )
    }
}

// Asks for one name; OK hands on the trimmed name unless it is blank.
@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val name = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = {
            TextButton(
                onClick = { onDismiss(); onConfirm(name.value.trim()) },
                enabled = name.value.isNotBlank(),
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun PropertiesDialog(vm: ExplorerViewModel, state: PropertiesState) {
    val mode = remember(state.props?.octalMode) { mutableStateOf(state.props?.octalMode ?: "") }
    val recursive = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { vm.closeProperties() },
        title = { Text("Properties") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (state.loading) LinearProgressIndicator()
                state.error?.let { Text(it) }
                state.props?.let { p ->
                    Text("Name: ${p.name}")
                    Text("Path: ${p.path}")
                    Text("Type: ${p.kind} (${p.mimeType})")
                    Text("Size: ${formatBytes(p.sizeBytes)}")
                    if (p.fileCount + p.dirCount > 0) Text("Contains: ${p.fileCount} files, ${p.dirCount} folders")
                    Text("Permissions: ${p.permissionsStr} (${p.octalMode})")
                    Text("Owner: ${p.ownerName ?: p.ownerUid ?: "?"}:${p.groupName ?: p.groupGid ?: "?"}")
                    Text("Modified: ${formatEpoch(p.modifiedUnix)}")
                    p.symlinkTarget?.let { Text("Link to: $it") }
                    when {
                        state.checksumLoading -> Text("SHA-256: hashing… ${formatBytes(state.checksumBytes)}")
                        state.sha256 != null -> Text("SHA-256: ${state.sha256}")
                        state.checksumError != null -> Text("SHA-256: ${state.checksumError}")
                        else -> TextButton(onClick = { vm.computeSha256(p.path) }) { Text("Compute SHA-256") }
                    }
                    OutlinedTextField(mode.value, { mode.value = it }, label = { Text("Mode (octal)") }, singleLine = true)
                    if (p.permissionsStr.startsWith("d")) SwitchRow("Recursive", recursive)
                    TextButton(
                        onClick = { vm.applyChmod(p.path, mode.value.toInt(8), recursive.value) },
                        enabled = mode.value.toIntOrNull(8) != null,
                    ) { Text("Apply permissions") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.closeProperties() }) { Text("Close") } },
    )
}
