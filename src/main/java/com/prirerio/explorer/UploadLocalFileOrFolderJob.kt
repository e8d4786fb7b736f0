/*
 * Runs one upload through the native bridge off the main thread, then stops the progress poller,
 * takes a final progress reading and reports the outcome.
 */
package com.prirerio.explorer

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ExplorerViewModel.uploadLocalFileOrFolderJob(destDir: String, localFile: File, poller: Job, tid: Long) {
    val remotePath = joinRemotePath(destDir, localFile.name)
    val res = withContext(Dispatchers.IO) { PrirerioBridge.uploadFile(localFile.absolutePath, remotePath, tid) }
    poller.cancel()
    updateProgressFromBridge(tid)
    // A reply that is not valid JSON counts as a failure instead of throwing.
    val ok = runCatching { JSONObject(res).optString("status") == "ok" }.getOrDefault(false)
    statusMessage =
        if (ok) "Uploaded '${localFile.name}' to $destDir" else "Upload failed"
    if (ok) refresh()
}
