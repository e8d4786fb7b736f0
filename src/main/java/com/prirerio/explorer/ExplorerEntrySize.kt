/*
 * Shows an entry's detail line in small monospace text: "Folder" for directories or the formatted
 * byte size for files, then a bullet and the permissions string.
 */
package com.prirerio.explorer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

internal class ExplorerEntrySize(private val entry: RemoteEntry) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = (if (entry.isDir) "Folder" else formatBytes(entry.size)) + " • " + entry.permissionsStr,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
