/*
 * Shows an upload icon button for one local file or folder. The button is enabled only while
 * vm.syncingRuleId is null. The handler stays the same instance until vm or file changes.
 */
package com.prirerio.explorer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File

internal class FileUploadButton(private val vm: ExplorerViewModel, private val file: File) {
    @Composable fun Content() { IconButton(onClick = remember(vm, file) { FileUploadClick(vm, file) }, enabled = vm.syncingRuleId == null) { Icon(Icons.Default.CloudUpload, contentDescription = "Upload") } }
}
