/*
 * Decides what a tap on a remote entry does, in priority order. While any selection exists, the
 * tap toggles the entry. Otherwise directories open, text files open in the editor, and other
 * files go into selectedForMenu.
 */
package com.prirerio.explorer

import androidx.compose.runtime.MutableState

internal class EntryClickHandler(
    private val vm: ExplorerViewModel,
    private val entry: RemoteEntry,
    private val selectedForMenu: MutableState<RemoteEntry?>,
) : () -> Unit {
    override fun invoke() {
        // This check comes first, so a tapped directory joins the selection instead of being
        // opened.
        if (vm.selectedRemotePaths.isNotEmpty()) {
            vm.toggleRemoteSelection(entry.path)
        } else if (entry.isDir) {
            vm.navigateTo(entry.path)
        } else if (entry.isText) {
            vm.openTextEditor(entry)
        } else {
            selectedForMenu.value = entry
        }
    }
}
