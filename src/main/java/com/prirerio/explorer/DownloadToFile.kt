/*
 * Downloads the entry's remote path to the file's absolute path via PrirerioBridge.
 */
package com.prirerio.explorer

import java.io.File

suspend fun downloadToFile(entry: RemoteEntry, targetFile: File, tid: Long): String =
    PrirerioBridge.downloadFile(entry.path, targetFile.absolutePath, tid)
