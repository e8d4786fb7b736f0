/*
 * Shows a small, muted detail line: folders give their entry count, and other files give formatted
 * byte length.
 */
package com.prirerio.explorer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import java.io.File

internal class FileSizeText(private val file: File) {
    /**
     * list() returns null when listing fails, so that case shows 0; a folder with 3 entries reads
     * "Folder • 3 item(s)".
     */
    @Composable fun Content() { Text(text = if (file.isDirectory) "Folder • ${file.list()?.size ?: 0} item(s)" else formatBytes(file.length()), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) }
}
