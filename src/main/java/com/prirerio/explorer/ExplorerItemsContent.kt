/*
 * Draws one explorer list row by index: the entry's file row, then a thin, faint divider under it.
 */
package com.prirerio.explorer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

private class ExplorerItemsContent(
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
            onClick = { onEntryAction(vm, entry, selectedForMenu) },
            onInfo = { onEntryInfo(vm, entry) },
            onMenu = {
                selectedForMenu.value = entry
            },
        )
        // The outline colour at 35% alpha; the divider is drawn after every row, including the
        // last.
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
    }
}
