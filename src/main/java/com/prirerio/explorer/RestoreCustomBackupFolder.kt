/*
 * Restores a remote backup into a local folder, streaming progress text to the model, then clears
 * the sync indicators, shows the summary and reloads local files.
 */
package com.prirerio.explorer

import android.app.Application
import java.io.File

/** Restores the backup at [remoteBackupPath] into [localTargetDir], reporting progress as syncing status. */
suspend fun restoreCustomBackupFolder(
    ctx: Application,
    remoteBackupPath: String,
    localTargetDir: File,
    passphrase: String?,
    model: ExplorerViewModel,
) {
    val summary = FolderSyncEngine.restoreFromServer(ctx, remoteBackupPath, localTargetDir, passphrase, false) { s ->
        model.syncingStatusText = s
    }
    model.syncingRuleId = null
    model.syncingStatusText = null
    model.statusMessage = summary.message
    model.refreshLocalFiles()
}
