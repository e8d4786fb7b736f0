/*
 * Builds the body of the explorer's scaffold as a function object that takes the scaffold padding
 * and renders one of four tabs chosen by model.activeTab. The MutableState fields belong to the
 * caller and are how this body talks to the rest of the screen. The phone tab writes
 * quickBackupFolder, and the backup tab reads it and clears it. The remaining flags only get set
 * here, for dialogs and menus drawn elsewhere. The remote tab stacks, from top to bottom, a batch
 * bar, a breadcrumb, disk usage, a clipboard banner and a progress bar, then either an empty
 * message or a lazy list.
 */
package com.prirerio.explorer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.io.File

internal class ExplorerScaffoldContent(
    private val model: ExplorerViewModel,
    private val context: Context,
    private val quickBackupFolder: MutableState<File?>,
    private val showAbout: MutableState<Boolean>,
    private val showBatchCompressDialog: MutableState<Boolean>,
    private val selectedForMenu: MutableState<RemoteEntry?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            when (model.activeTab) {
                // The folder is stored before the tab is switched, so the backup tab receives it
                // on its first composition.
                AppTab.PHONE -> PhoneFilesTab(model) { folder -> quickBackupFolder.value = folder; model.activeTab = AppTab.BACKUP }
                // Clearing the folder once the backup tab is done stops a later visit from reusing
                // the same quick-backup target.
                AppTab.BACKUP -> BackupAndSecureFolderTab(model, quickBackupFolder.value) { quickBackupFolder.value = null }
                AppTab.TRANSFERS -> TransfersAndSecurityTab(model, { context.openLocalFileWithChooser(it) }) { showAbout.value = true }
                AppTab.REMOTE -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Batch selection bar (bandeau primaire au dessus du breadcrumb).
                    if (model.selectedRemotePaths.isNotEmpty()) {
                        Surface(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            SelectionActionsContent(model, showBatchCompressDialog)()
                        }
                    }
                    BreadcrumbBar(path = model.currentPath, onNavigate = { model.navigateTo(it) })
                    val disk = model.diskSpace
                    if (disk != null) {
                        // Truncation rounds down, so a usedFraction of 0.895 gives 89 and keeps
                        // the primary colour, while 0.95 gives 95 and switches to the error
                        // colour.
                        val usedPercent = (disk.usedFraction * 100).toInt()
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
                                .padding(horizontal = 14.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val color = if (usedPercent >= 90) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                            LinearProgressIndicator(
                                progress = { disk.usedFraction },
                                modifier = Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(3.dp)),
                                color = color,
                            )
                            Text(
                                "Free ${formatBytes(disk.availableBytes)} / ${formatBytes(disk.totalBytes)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The banner is drawn only while the model holds a non-null clipboard.
                    model.clipboard?.let { clipboard ->
                        Surface(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            ClipboardBarContent(clipboard, model)()
                        }
                    }
                    // While a search is active, its results replace the folder entries, and this
                    // one list drives both the empty check and the rows.
                    val visibleEntries = if (model.searchActive) model.searchResults else model.entries
                    // The indeterminate bar covers both a directory load and a running search.
                    if (model.loadingDir || model.searching) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // Only loadingDir holds back the empty message. A search that is still running
                    // with no results yet shows both the bar and "No matching files found".
                    if (visibleEntries.isEmpty() && !model.loadingDir) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = if (model.searchActive) "No matching files found" else "Folder is empty",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // The parent row is left out at the root "/" and during search, where
                            // going up has no meaning for the result list.
                            if (!model.searchActive && model.currentPath != "/") {
                                // A fixed key keeps the parent row's identity stable across
                                // recompositions.
                                item(key = "__parent__") {
                                    ParentDirectoryItemContent(model)(this)
                                }
                            }
                            // Keying by path means every path in visibleEntries must be unique,
                            // since LazyColumn rejects duplicate keys. The row callback stores the
                            // chosen entry in selectedForMenu.
                            items(visibleEntries.size, key = { visibleEntries[it].path }) { index ->
                                ExplorerItemsContent(visibleEntries, model, selectedForMenu)(this, index)
                            }
                            item {
                                // The trailing spacer leaves 80dp of empty space below the last
                                // row when the list is scrolled to the end.
                                Spacer(modifier = Modifier.height(80.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
