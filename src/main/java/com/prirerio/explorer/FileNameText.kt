/*
 * Shows a file's name on one line, ellipsized when too long. Directories use semi-bold and files
 * use normal weight.
 */
package com.prirerio.explorer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import java.io.File

internal class FileNameText(private val file: File) {
    @Composable fun Content() { Text(text = file.name, fontWeight = if (file.isDirectory) FontWeight.SemiBold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1) }
}
