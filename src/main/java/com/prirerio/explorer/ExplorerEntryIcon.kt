/*
 * Draws the icon chosen for an entry in the theme's primary colour, with a null content
 * description, so it is treated as decorative.
 */
package com.prirerio.explorer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class ExplorerEntryIcon(private val entry: RemoteEntry) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(iconForEntry(entry), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}

// Folders, links, text files and other files each get their own icon.
internal fun iconForEntry(entry: RemoteEntry): ImageVector = when {
    entry.isDir -> Icons.Default.Folder
    entry.symlinkTarget != null -> Icons.Default.Link
    entry.isText -> Icons.Default.Description
    else -> Icons.AutoMirrored.Filled.InsertDriveFile
}
