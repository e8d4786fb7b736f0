/*
 * The Backup tab: quick-add chips and a phone folder browser, the add-rule form, the rule cards,
 * run all now, restore of any remote backup folder, the backup passphrase, and the dialogs for a
 * rule's restore and detail. quickFolder, handed over by the Phone tab, opens the add-rule form.
 */
package com.prirerio.explorer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun DirectFolderHeadline(file: File) { Text(file.name) }

/** Moves the folder browser into the tapped folder. */
internal class DirectFolderClick(private val file: File, private val selected: MutableState<File?>) : () -> Unit {
    override fun invoke() { selected.value = file }
}

@Composable
internal fun SwitchRow(label: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(state.value, { state.value = it })
    }
}

@Composable
fun BackupAndSecureFolderTab(model: ExplorerViewModel, quickFolder: File?, onQuickFolderUsed: () -> Unit) {
    val ctx = LocalContext.current
    val root = PrirerioVault.deviceStorageRoot()
    val showFolderBrowser = remember { mutableStateOf(false) }
    // An empty path means no add-rule form is open.
    val pendingLocalFolder = remember { mutableStateOf(File("")) }
    val restoreConfirmRule = remember { mutableStateOf<SyncRule?>(null) }
    LaunchedEffect(quickFolder) {
        if (quickFolder != null) { pendingLocalFolder.value = quickFolder; onQuickFolderUsed() }
    }
    val passphrase = remember { mutableStateOf("") }
    val restoreRemote = remember { mutableStateOf("") }
    val restoreLocal = remember { mutableStateOf(File(root, "PrirerioRestore").absolutePath) }
    val restoreDecrypt = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { with(BackupQuickAddItem(model, root, showFolderBrowser, ctx, pendingLocalFolder)) { Content() } }
        item {
            if (model.syncingRuleId != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(model.syncingStatusText ?: "")
            }
            Button(onClick = { model.runAllSyncNow() }, enabled = model.syncingRuleId == null) { Text("Run All Now") }
        }
        items(model.syncRules) { rule ->
            Card(Modifier.fillMaxWidth()) {
                with(RuleCardContent(rule, model, model.syncingRuleId == rule.id, restoreConfirmRule)) { Content() }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (model.hasBackupPassphrase) "Encryption passphrase is set" else "No encryption passphrase")
                OutlinedTextField(passphrase.value, { passphrase.value = it }, label = { Text("Backup passphrase") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                Button(onClick = { model.setBackupPassphrase(passphrase.value); passphrase.value = "" }) { Text("Save Passphrase") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(restoreRemote.value, { restoreRemote.value = it }, label = { Text("Remote backup folder") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(restoreLocal.value, { restoreLocal.value = it }, label = { Text("Restore into phone folder") }, modifier = Modifier.fillMaxWidth())
                SwitchRow("Decrypt .kenc files", restoreDecrypt)
                Button(
                    onClick = { model.restoreCustomBackupFolder(restoreRemote.value.trim(), File(restoreLocal.value.trim()), restoreDecrypt.value) },
                    enabled = model.syncingRuleId == null && restoreRemote.value.isNotBlank(),
                ) { Text("Restore Folder") }
            }
        }
    }

    if (showFolderBrowser.value) {
        val browseDir = remember { mutableStateOf<File?>(root) }
        val dir = browseDir.value ?: root
        val folders = remember(dir) { listLocalFiles(dir).filter { it.isDirectory } }
        AlertDialog(
            onDismissRequest = { showFolderBrowser.value = false },
            title = { Text(dir.absolutePath) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (dir.absolutePath != root.absolutePath) {
                        item { Text("..", Modifier.fillMaxWidth().clickable { browseDir.value = dir.parentFile }.padding(12.dp)) }
                    }
                    val content = DirectFolderItemContent(folders, browseDir)
                    items(count = folders.size, contentType = DirectFolderItemContentType(PhoneFilesNullContentType, folders)) { index -> with(content) { Content(index) } }
                }
            },
            confirmButton = { TextButton(onClick = { pendingLocalFolder.value = dir; showFolderBrowser.value = false }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showFolderBrowser.value = false }) { Text("Cancel") } },
        )
    }

    val folder = pendingLocalFolder.value
    if (folder.path.isNotEmpty()) {
        val name = remember(folder) { mutableStateOf(folder.name) }
        val remote = remember(folder) { mutableStateOf("") }
        val mode = remember(folder) { mutableStateOf(SyncMode.BACKUP_ONE_WAY) }
        val encrypt = remember(folder) { mutableStateOf(false) }
        val wifi = remember(folder) { mutableStateOf(true) }
        val charging = remember(folder) { mutableStateOf(false) }
        val subfolders = remember(folder) { mutableStateOf(true) }
        val interval = remember(folder) { mutableStateOf("60") }
        AlertDialog(
            onDismissRequest = { pendingLocalFolder.value = File("") },
            title = { Text("Back up ${folder.absolutePath}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") })
                    OutlinedTextField(remote.value, { remote.value = it }, label = { Text("Remote folder (blank = default)") })
                    SyncMode.entries.forEach { m -> FilterChip(mode.value == m, { mode.value = m }, label = { Text(m.label) }) }
                    SwitchRow("Encrypt", encrypt)
                    SwitchRow("Wi-Fi only", wifi)
                    SwitchRow("Charging only", charging)
                    SwitchRow("Include subfolders", subfolders)
                    OutlinedTextField(interval.value, { interval.value = it }, label = { Text("Interval (minutes)") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    model.addSyncRule(name.value, folder.absolutePath, true, folder.name, remote.value, mode.value, encrypt.value, wifi.value, charging.value, subfolders.value, interval.value.toLongOrNull() ?: 60)
                    pendingLocalFolder.value = File("")
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pendingLocalFolder.value = File("") }) { Text("Cancel") } },
        )
    }

    restoreConfirmRule.value?.let { rule ->
        val overwrite = remember(rule) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { restoreConfirmRule.value = null },
            title = { Text("Restore ${rule.name}") },
            text = { Column { Text("Restore ${rule.remotePath} into ${rule.localPathOrUri}?"); SwitchRow("Overwrite existing files", overwrite) } },
            confirmButton = { TextButton(onClick = { model.restoreSyncRule(rule, overwrite.value); restoreConfirmRule.value = null }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { restoreConfirmRule.value = null }) { Text("Cancel") } },
        )
    }

    model.ruleDetail?.let { rule ->
        AlertDialog(
            onDismissRequest = { model.ruleDetail = null },
            title = { Text(rule.name) },
            text = {
                Column {
                    Text("${rule.localPathOrUri} → ${rule.remotePath}")
                    Text(rule.syncMode.label)
                    Text("Every ${rule.intervalMinutes} min • ${rule.lastSummary}")
                    TextButton(onClick = { model.deleteSyncRule(rule); model.ruleDetail = null }) { Text("Delete") }
                }
            },
            confirmButton = { TextButton(onClick = { model.ruleDetail = null }) { Text("OK") } },
        )
    }
}
