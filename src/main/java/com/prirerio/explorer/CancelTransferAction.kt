/*
 * A callback that asks the view model to cancel one transfer by its id.
 */
package com.prirerio.explorer

private class CancelTransferAction(
    private val vm: ExplorerViewModel,
    private val item: TransferItem,
) : () -> Unit {
    override fun invoke() {
        vm.cancelTransfer(item.id)
    }
}
