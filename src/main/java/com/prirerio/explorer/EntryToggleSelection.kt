/*
 * Toggles one entry in the selection without checking whether a selection already exists.
 */
package com.prirerio.explorer

internal class EntryToggleSelection(private val vm: ExplorerViewModel, private val entry: RemoteEntry): () -> Unit {
    override fun invoke() { vm.toggleRemoteSelection(entry.path) }
}
