/*
 * Draws the ".." row for a lazy list, followed by a thin divider. Tapping the row navigates to the
 * parent of the view model's current path.
 */
package com.prirerio.explorer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Taking the LazyItemScope as its argument lets an instance be passed straight in as lazy item
 * content.
 */
internal class ParentDirectoryItemContent(
    private val vm: ExplorerViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ListItem(
            headlineContent = { Text(text = "..") },
            modifier = Modifier.clickable { vm.navigateTo(parentRemotePath(vm.currentPath)) },
            supportingContent = { Text("Parent directory") },
            leadingContent = { Icon(Icons.Default.ArrowBack, null) },
        )
        HorizontalDivider(thickness = 0.5.dp)
    }
}
