/*
 * The Phone tab: lists the phone folder model.localCurrentDir with a go-up row, opens folders,
 * uploads files or folders to the current remote folder, and hands a folder to the Backup tab
 * through onBackupFolder. Without all-files access it shows a prompt that opens the settings.
 */
package com.prirerio.explorer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun PhoneFilesTab(model: ExplorerViewModel, onBackupFolder: (File) -> Unit) {
    val ctx = LocalContext.current
    // Lists the folder on first show and again once all-files access is granted.
    LaunchedEffect(model.hasAllFilesAccess) { model.refreshLocalFiles() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(model.localCurrentDir.absolutePath, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = { model.refreshLocalFiles() }) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
        }
        if (!model.hasAllFilesAccess) {
            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                Text("All-files access is needed to browse and back up phone folders")
                Button(onClick = { openAllFilesAccessSettings(ctx) }) { Text("Grant Access") }
            }
        }
        val files = model.localFiles
        LazyColumn(Modifier.fillMaxSize()) {
            if (model.localCurrentDir.absolutePath != PrirerioVault.deviceStorageRoot().absolutePath) {
                item { with(LocalGoUpItem(model)) { Content() } }
            }
            items(count = files.size, contentType = PhoneFilesContentType(PhoneFilesNullContentType, files)) { index ->
                val file = files[index]
                ListItem(
                    headlineContent = { FileNameText(file).Content() },
                    supportingContent = { FileSizeText(file).Content() },
                    leadingContent = { FileIcon(file).Content() },
                    trailingContent = {
                        Row {
                            if (file.isDirectory) {
                                IconButton(onClick = { onBackupFolder(file) }) { Icon(Icons.Default.Backup, contentDescription = "Back up") }
                            }
                            FileUploadButton(model, file).Content()
                        }
                    },
                    modifier = Modifier.clickable(onClick = LocalFolderClick(file, model)),
                )
            }
        }
    }
}
