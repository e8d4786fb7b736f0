/*
 * Polls a WorkManager job for one sync rule until it finishes, copying its progress into the
 * status text, then reloads rules, clears the syncing state and reports a summary.
 */
package com.prirerio.explorer

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun runSyncNow(ctx: Application, model: ExplorerViewModel, rule: SyncRule, workId: UUID) {
    val manager = WorkManager.getInstance(ctx)
    // `get()` blocks until the work info arrives, so it runs on the IO dispatcher.
    var info: WorkInfo? = withContext(Dispatchers.IO) { manager.getWorkInfoById(workId).get() }
    while (info != null) {
        val progress = info.progress.getString("progress")
        if (!progress.isNullOrBlank()) {
            model.syncingStatusText = progress
        }
        if (info.state.isFinished) break
        // Polls every 250 ms, so the status text can trail the worker by up to that delay.
        delay(250)
        info = withContext(Dispatchers.IO) { manager.getWorkInfoById(workId).get() }
    }
    // Work info vanished: leave the sync state untouched
    if (info == null) return
    // A summary from the worker's output wins; otherwise the final state picks a generic success
    // or failure text.
    val summary = info.outputData.getString("summary") ?: if (info.state == WorkInfo.State.SUCCEEDED) "Sync completed" else "Sync failed"
    model.syncRules = PrirerioVault.loadSyncRules(ctx)
    model.syncingRuleId = null
    model.syncingStatusText = null
    model.statusMessage = rule.name + ": " + summary
    if (model.connected) model.refresh()
}
