/*
 * Runs the paste off the main thread, then reads the bridge's JSON reply and updates the model's
 * status, clipboard and listing.
 */
package com.prirerio.explorer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Executes the paste of [clip] into [dest] and reports the outcome. */
suspend fun pasteClipboard(clip: ClipboardState, model: ExplorerViewModel, dest: String) {
    val s = withContext(Dispatchers.IO) { pasteClipboardRaw(clip, dest) }
    // Unparseable replies become null, so they fall through to the generic failure message.
    val obj = runCatching { JSONObject(s) }.getOrNull()
    if (obj?.optString("status") == "ok") {
        if (clip.isCut) model.clipboard = null
        model.statusMessage = if (clip.isCut) "Moved successfully" else "Copied successfully"
        model.refresh()
    } else {
        model.statusMessage = obj?.optString("message", null) ?: "Paste failed"
    }
}
