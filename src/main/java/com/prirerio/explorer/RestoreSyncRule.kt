/*
 * Restores a sync rule's remote folder into its local path, showing restore progress as status
 * text, then clears the syncing state, reports the outcome and reloads local files.
 */
package com.prirerio.explorer

import android.app.Application
import java.io.File

suspend fun restoreSyncRule(ctx: Application, rule: SyncRule, passphrase: String?, overwriteExisting: Boolean, model: ExplorerViewModel) {
    val outcome = FolderSyncEngine.restoreFromServer(ctx, rule.remotePath, File(rule.localPathOrUri), passphrase, overwriteExisting) { model.syncingStatusText = it }
    model.syncingRuleId = null
    model.syncingStatusText = null
    model.statusMessage = rule.name + ": " + outcome.message
    model.refreshLocalFiles()
}
