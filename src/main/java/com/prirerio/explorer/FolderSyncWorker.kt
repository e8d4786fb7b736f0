/*
 * Runs one saved sync rule as a foreground WorkManager job. doWork reads the rule id and flags
 * from input data, finds the rule in the vault and hands it to the sync engine. The engine's
 * progress callback feeds throttled progress data and notification updates. createForegroundInfo
 * builds the ongoing notification behind every foreground call, and the engine's summary decides
 * the job result.
 */
package com.prirerio.explorer

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

class FolderSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo("Backup", "Preparing encrypted QUIC + mTLS sync...")
    }

    override suspend fun doWork(): Result {
        val ruleId = inputData.getString("rule_id") ?: return Result.failure()
        val reuseConn = inputData.getBoolean("reuse_conn", false)
        val manual = inputData.getBoolean("manual", false)
        // A missing rule ends as success rather than failure, as does a disabled rule unless the
        // run was started manually.
        val rule = PrirerioVault.loadSyncRules(applicationContext).firstOrNull { it.id == ruleId } ?: return Result.success()
        if (!manual && !rule.enabled) return Result.success()
        // If entering the foreground fails, the error is ignored and the sync still runs.
        runCatching { setForeground(createForegroundInfo(rule.name, "Syncing ${rule.name} over QUIC + mTLS...")) }
        var lastUpdate = 0L
        val summary = FolderSyncEngine.runSyncRule(applicationContext, rule, reuseConn) { msg ->
            val now = System.currentTimeMillis()
            // Throttle progress and notification updates to one every 600 ms
            if (now - lastUpdate > 600) {
                lastUpdate = now
                setProgressAsync(Data.Builder().putString("progress", msg).build())
                runCatching { setForegroundAsync(createForegroundInfo(rule.name, msg)) }
            }
        }
        val data = Data.Builder().putString("summary", summary.message).build()
        // Failure only when something failed and nothing moved in either direction; for example, 2
        // failed with 1 uploaded and 0 downloaded still counts as success.
        return if (summary.failed > 0 && summary.uploaded == 0 && summary.downloaded == 0) Result.failure(data) else Result.success(data)
    }

    private fun createForegroundInfo(ruleName: String, statusText: String): ForegroundInfo {
        FolderSyncEngine.ensureNotificationChannel(applicationContext)

        val notification = NotificationCompat.Builder(applicationContext, FolderSyncEngine.NOTIF_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Prirerio Auto Backup • $ruleName")
            .setContentText(statusText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()

        // From Android Q on, the data-sync service type is passed as well. The notification id is
        // the rule name's hash, so rules with the same name share one notification.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ForegroundInfo(
                ruleName.hashCode(),
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(ruleName.hashCode(), notification)
        }
    }
}
