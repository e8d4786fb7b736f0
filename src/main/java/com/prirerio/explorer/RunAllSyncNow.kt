/*
 * Runs each enabled sync rule in turn, marking it as syncing and showing its progress, then adds
 * up uploaded and skipped counts into a single summary message.
 */
package com.prirerio.explorer

import android.app.Application

suspend fun runAllSyncNow(enabled: List<SyncRule>, model: ExplorerViewModel, ctx: Application) {
    var totalUploaded = 0
    var totalSkipped = 0
    enabled.forEach { rule ->
        model.syncingRuleId = rule.id
        model.syncingStatusText = "Syncing " + rule.name + "..."
        val outcome = FolderSyncEngine.runSyncRule(ctx, rule, model.connected) { progress -> model.syncingStatusText = rule.name + ": " + progress }
        totalUploaded += outcome.uploaded
        totalSkipped += outcome.skipped
    }
    // Rules are reloaded from the vault after all runs, so the list shows what the vault now
    // holds.
    model.syncRules = PrirerioVault.loadSyncRules(ctx)
    model.syncingRuleId = null
    model.syncingStatusText = null
    // For example, two rules uploading 3 and 2 files report 5 uploaded.
    model.statusMessage = "Backup done: " + totalUploaded + " uploaded, " + totalSkipped + " skipped"
    if (model.connected) model.refresh()
}
