/*
 * Copies a Uri's content into a cache file keyed by transfer id and name, giving native code a
 * plain path to read.
 */
package com.prirerio.explorer

import android.app.Application
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

internal fun copyUriToCache(ctx: Application, tid: Long, fileName: String, uri: Uri): File {
    val cache = ctx.cacheDir
    val temp = File(cache, "upload_${tid}_${fileName}")
    // A null stream skips the copy, so the returned file may not exist.
    ctx.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(temp).use { output -> input.copyTo(output) }
    }
    return temp
}
