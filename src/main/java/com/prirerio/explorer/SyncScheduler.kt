/*
 * Turns each SyncRule into WorkManager jobs that run FolderSyncWorker. Each job gets only the rule
 * id as input, so the worker must load the rule itself. Periodic work uses a unique name per rule,
 * so rescheduling updates that rule's single job. rescheduleAll applies this to every rule loaded
 * from PrirerioVault. Manual runs use a separate unique name, so they never replace the periodic
 * job.
 */
package com.prirerio.explorer

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit

object SyncScheduler {

    fun rescheduleRule(ctx: Context, rule: SyncRule) {
        val wm = WorkManager.getInstance(ctx)
        val name = "prirerio_sync_" + rule.id
        // A disabled or manual-only rule is only cancelled and nothing is enqueued, so enabling it
        // again needs another call to this method.
        if (!rule.enabled || rule.syncMode == SyncMode.MANUAL_ONLY) {
            wm.cancelUniqueWork(name)
            return
        }
        // With Wi-Fi only set, the rule requires an unmetered network; otherwise any connected
        // network is enough.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (rule.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(rule.chargingOnly)
            .build()
        // WorkManager does not allow periodic intervals under 15 minutes, so 5 becomes 15 while 60
        // stays 60.
        val every = rule.intervalMinutes.coerceAtLeast(15)
        val data = Data.Builder().putString("rule_id", rule.id).build()
        val req = PeriodicWorkRequestBuilder<FolderSyncWorker>(every, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(data)
            .build()
        // UPDATE keeps an already enqueued job and applies the new constraints and interval
        // instead of cancelling it.
        wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    fun cancelRule(ctx: Context, ruleId: String) {
        WorkManager.getInstance(ctx).cancelUniqueWork("prirerio_sync_$ruleId")
    }

    fun rescheduleAll(ctx: Context) {
        PrirerioVault.loadSyncRules(ctx).forEach { rescheduleRule(ctx, it) }
    }

    fun enqueueImmediateForegroundSync(
        ctx: Context,
        ruleId: String,
        reuseActiveConnection: Boolean,
    ): UUID {
        val data = Data.Builder()
            .putString("rule_id", ruleId)
            .putBoolean("reuse_conn", reuseActiveConnection)
            .putBoolean("manual", true)
            .build()
        // The run is expedited while quota allows and otherwise falls back to ordinary work. It
        // has no constraints, so it runs on any network.
        val req = OneTimeWorkRequestBuilder<FolderSyncWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputData(data)
            .build()
        // REPLACE cancels any pending or running manual sync for the same rule and enqueues this
        // one. The returned id lets the caller observe this request.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "prirerio_manual_sync_$ruleId",
            ExistingWorkPolicy.REPLACE,
            req,
        )
        return req.id
    }
}
