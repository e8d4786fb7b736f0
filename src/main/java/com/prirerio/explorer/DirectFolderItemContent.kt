/*
 * Draws one folder row of a lazy list, taking the item at the given index as a File. The row shows
 * a folder icon and DirectFolderHeadline, and a click passes that file and the shared selection
 * state to DirectFolderClick.
 */
package com.prirerio.explorer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.io.File

internal class DirectFolderItemContent(private val items: List<Any?>, private val selected: MutableState<File?>) {
    @Composable fun LazyItemScope.Content(index: Int) {
        // Every item must be a File, or this cast throws ClassCastException.
        val file = items[index] as File
        // The click handler is remembered per file, so it keeps the same instance across
        // recompositions until the row's file changes.
        ListItem(headlineContent = { DirectFolderHeadline(file) }, modifier = Modifier.clickable(onClick = remember(file) { DirectFolderClick(file, selected) }), leadingContent = { Icon(Icons.Default.Folder, contentDescription = null) })
    }
}
