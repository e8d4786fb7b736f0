/*
 * Renders the quick-add part of a backups list item: a header with a button that opens a folder
 * browser, and a scrollable row of chips for common folders under root. It starts no backup
 * itself. It only writes to two MutableState holders owned by the caller, setting
 * showFolderBrowser to true or pendingLocalFolder to the chosen folder. All-files access from
 * vm.hasAllFilesAccess gates both paths.
 */
package com.prirerio.explorer

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

// ==========================================
// BACKUPS TAB COMPOSABLES - Local folder backup quick add
// ==========================================
class BackupQuickAddItem(private val vm: ExplorerViewModel, private val root: File, private val showFolderBrowser: MutableState<Boolean>, private val ctx: Context, private val pendingLocalFolder: MutableState<File>) {
    /**
     * Backups tab content: shows quick-add buttons for common folders
     */
    
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header + primary add button
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title the leftover width, so the button sits at the row's
                // end.
                Text("Quick Add Any Folder", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Without all-files access this button is disabled, while the chips below stay
                // clickable and route to settings instead.
                FilledTonalButton(onClick = { showFolderBrowser.value = true }, enabled = vm.hasAllFilesAccess) {
                    Icon(Icons.Default.CloudUpload, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Add Backup Folder")
                }
            }
            val secureFolderMode = vm.isSecureFolderMode
            // The list is rebuilt only when root or the secure-folder flag changes, so exists() is
            // checked only then. A folder created later gets no chip until a key changes.
            val folders = remember(root, secureFolderMode) {
                buildList {
                    // The root entry is always first and never filtered, so there is at least one
                    // chip; only its label depends on the mode.
                    add(if (vm.isSecureFolderMode) "🔐 Entire Secure Folder" to root else "📱 Entire Phone" to root)
                    // For example, if root has DCIM and Download but no WhatsApp media path, the
                    // chips are root, Camera, Downloads in that order.
                    listOf(
                        "📷 Camera (DCIM)" to File(root, "DCIM"),
                        "⬇ Downloads" to File(root, "Download"),
                        "📄 Documents" to File(root, "Documents"),
                        "🖼 Pictures" to File(root, "Pictures"),
                        "🎬 Movies" to File(root, "Movies"),
                        "💬 WhatsApp" to File(root, "Android/media/com.whatsapp/WhatsApp/Media")
                    ).filter { it.second.exists() }.forEach { add(it) }
                }
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                folders.forEach { (label, folder) ->
                    AssistChip(onClick = { chipClick(folder) }, label = { Text(label) })
                }
            }
        }
    }

    // Without all-files access the user is sent to grant it instead of picking the folder
    private fun chipClick(folder: File) {
        // Access is checked at click time, not when the chips were built.
        if (!vm.hasAllFilesAccess) {
            openAllFilesAccessSettings(ctx)
        } else {
            // This class never reads the value back; whoever observes pendingLocalFolder acts on
            // it.
            pendingLocalFolder.value = folder
        }
    }
}
