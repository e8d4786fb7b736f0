/*
 * A callback that opens a transfer's local file in a chooser, building a File from the item's
 * stored local path.
 */
package com.prirerio.explorer

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

// Offers the file to the apps that can view it, through the app's FileProvider.
fun Context.openLocalFileWithChooser(file: File) {
    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(view, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private class OpenLocalFileAction(
    private val ctx: Context,
    private val item: TransferItem,
) : () -> Unit {
    override fun invoke() {
        ctx.openLocalFileWithChooser(File(item.localPath))
    }
}
