/*
 * Draws the ".." row at the top of a local folder list; tapping it asks the view model to move up
 * one level. A thin divider follows the row and separates it from the entries below.
 */
package com.prirerio.explorer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LocalGoUpItem(private val vm: ExplorerViewModel) {
    @Composable fun LazyItemScope.Content() {
        ListItem(
            headlineContent = { Text("..") },
            modifier = Modifier.clickable(onClick = remember(vm) { { vm.localGoUp() } }),
            supportingContent = { Text("Go up") },
            leadingContent = { Icon(Icons.Default.Folder, null) },
        )
        // This half-pixel-thick line follows the go-up row.
        HorizontalDivider(thickness = 0.5.dp)
    }
}
