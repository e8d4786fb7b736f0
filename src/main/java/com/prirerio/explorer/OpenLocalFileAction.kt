/*
 * A callback that opens a transfer's local file in a chooser, building a File from the item's
 * stored local path.
 */
package com.prirerio.explorer

import android.content.Context
import java.io.File

private class OpenLocalFileAction(
    private val ctx: Context,
    private val item: TransferItem,
) : () -> Unit {
    override fun invoke() {
        openLocalFileWithChooser(ctx, File(item.localPath))
    }
}
