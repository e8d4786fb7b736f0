/*
 * Shows an action bar for the current multi-selection of remote entries: a cancel button, a bold
 * count of selected paths, and buttons that pass the selection to batch operations on the view
 * model. The class is itself a composable lambda, so an instance can fill any `@Composable () ->
 * Unit` slot. It holds no state of its own; it reads the view model's selection and writes only
 * the shared dialog flag. Compress starts no work here: it only sets the flag, and whoever owns
 * that flag shows the dialog.
 */
package com.prirerio.explorer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SelectionActionsContent(
    private val vm: ExplorerViewModel,
    private val showBatchCompressDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { vm.clearRemoteSelection() }) {
                Icon(Icons.Default.Close, "Cancel")
            }
            // The weight of 1f gives the count all leftover width, which pushes every button after
            // it to the right end even though the row uses Arrangement.Start.
            Text(
                text = "${vm.selectedRemotePaths.size} selected",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = { vm.batchDownloadSelected() }) {
                Icon(Icons.Default.Download, "Download")
            }
            // The Boolean picks the mode: false copies, and true cuts.
            IconButton(onClick = { vm.batchCopyOrCutSelected(false) }) {
                Icon(Icons.Default.ContentCopy, "Copy")
            }
            // A cut is what the clipboard bar later labels "Move".
            IconButton(onClick = { vm.batchCopyOrCutSelected(true) }) {
                Icon(Icons.Default.ContentCut, "Cut")
            }
            // Flipping this shared flag to true is the only effect, so nothing is compressed until
            // the dialog's owner acts on it.
            IconButton(onClick = { showBatchCompressDialog.value = true }) {
                Icon(Icons.Default.FolderZip, "Compress")
            }
            IconButton(onClick = { vm.batchDeleteSelected(true) }) {
                Icon(Icons.Default.Delete, "Delete")
            }
        }
    }
}
