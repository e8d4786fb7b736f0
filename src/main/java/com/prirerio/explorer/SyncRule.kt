/*
 * Settings for one folder sync rule: which local folder maps to which remote path, the sync mode
 * and run conditions, and the last run's time and summary, which is null until a first sync.
 */
package com.prirerio.explorer

data class SyncRule(
    val id: String,
    val name: String,
    val localPathOrUri: String,
    val isDirectPath: Boolean = true,
    val localFolderLabel: String,
    val remotePath: String,
    val syncMode: SyncMode = SyncMode.BACKUP_ONE_WAY,
    val encryptBackup: Boolean = false,
    val enabled: Boolean = true,
    val wifiOnly: Boolean = true,
    val chargingOnly: Boolean = false,
    val includeSubfolders: Boolean = true,
    val intervalMinutes: Long = 60,
    val lastSyncEpochSec: Long? = null,
    val lastSummary: String = "Never synced",
    val explorerOnly: Boolean = false,
)
