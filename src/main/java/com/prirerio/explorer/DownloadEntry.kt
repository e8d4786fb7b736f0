/*
 * Runs one download on the IO dispatcher, then stops the poller and reports the outcome through
 * the view model.
 */
package com.prirerio.explorer

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun downloadEntry(
    poller: Job,
    model: ExplorerViewModel,
    tid: Long,
    entry: RemoteEntry,
    onDownloaded: ((File) -> Unit)?,
    targetFile: File,
) {
    val result = withContext(Dispatchers.IO) { downloadToFile(entry, targetFile, tid) }
    // Cancelling the poller first makes the next update this transfer's last progress read.
    poller.cancel()
    model.updateProgressFromBridge(tid) // final state after THIS transfer
    // A result that fails to parse gives null json, so the generic failure message shows.
    val json = runCatching { JSONObject(result) }.getOrNull()
    if (json?.optString("status") == "ok") {
        model.statusMessage = "Downloaded '${entry.name}'"
        onDownloaded?.invoke(targetFile)
    } else {
        model.statusMessage = json?.optString("message", null) ?: "Download failed"
    }
}
