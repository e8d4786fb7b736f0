/*
 * Picks a row icon from whether the path is a directory. Directories get a folder icon tinted with
 * the theme's primary color. Anything else, missing paths included, gets a file icon in the muted
 * onSurfaceVariant color, with no content description.
 */
package com.prirerio.explorer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import java.io.File

internal class FileIcon(private val file: File) {
    @Composable fun Content() { Icon(imageVector = if (file.isDirectory) Icons.Default.Folder else Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = if (file.isDirectory) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) }
}
