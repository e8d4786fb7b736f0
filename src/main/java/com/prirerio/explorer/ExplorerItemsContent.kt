/*
 * Draws one explorer list row by index: the entry's file row, then a thin, faint divider under it.
 */
package com.prirerio.explorer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ExplorerItemsContent(
    private val items: List<RemoteEntry>,
    private val vm: ExplorerViewModel,
    private val selectedForMenu: MutableState<RemoteEntry?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Selection is decided by whether the entry's path is among the view model's selected
        // remote paths, not by the entry object itself.
        val sel = vm.selectedRemotePaths.contains(entry.path)
        FileRow(
            entry = entry,
            selected = sel,
            onClick = EntryClickHandler(vm, entry, selectedForMenu),
            onLongClick = EntryToggleSelection(vm, entry),
            onInfo = { vm.openProperties(entry.path) },
            onMenu = {
                selectedForMenu.value = entry
            },
        )
        // The outline colour at 35% alpha; the divider is drawn after every row, including the
        // last.
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
    }
}

// One entry's row: icon, name and detail line, highlighted while selected, with info and menu
// buttons at its end; a long press toggles its selection.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileRow(entry: RemoteEntry, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit, onInfo: () -> Unit, onMenu: () -> Unit) {
    ListItem(
        headlineContent = { ExplorerEntryName(entry)() },
        supportingContent = { ExplorerEntrySize(entry)() },
        leadingContent = { ExplorerEntryIcon(entry)() },
        trailingContent = {
            Row {
                IconButton(onClick = onInfo) { Icon(Icons.Default.Info, "Info") }
                IconButton(onClick = onMenu) { Icon(Icons.Default.MoreVert, "Menu") }
            }
        },
        colors = ListItemDefaults.colors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        ),
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}
