/*
 * The app's store of the saved session and settings: keep-logged-in and biometric flags, the saved
 * login, the backup passphrase, the last remote path and the sync rules, all in the app's private
 * SharedPreferences. It also answers the platform checks the model asks at start.
 */
package com.prirerio.explorer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.Settings
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PrirerioVault {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("prirerio_vault", Context.MODE_PRIVATE)

    fun isKeepLoggedIn(context: Context): Boolean = prefs(context).getBoolean("keep_logged_in", false)

    fun setKeepLoggedIn(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("keep_logged_in", enabled).apply()
        if (!enabled) clearCredentials(context)
    }

    fun isBiometricEnabled(context: Context): Boolean = prefs(context).getBoolean("biometric_enabled", false)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("biometric_enabled", enabled).apply()
    }

    fun saveCredentials(context: Context, creds: VaultCredentials) {
        prefs(context).edit()
            .putString("cred_protocol", creds.protocol)
            .putString("cred_server", creds.server)
            .putString("cred_username", creds.username)
            .putString("cred_password", creds.password)
            .putString("cred_hostname", creds.hostname)
            .apply()
    }

    fun loadCredentials(context: Context): VaultCredentials? {
        val p = prefs(context)
        val server = p.getString("cred_server", null) ?: return null
        return VaultCredentials(
            protocol = p.getString("cred_protocol", "") ?: "",
            server = server,
            username = p.getString("cred_username", "") ?: "",
            password = p.getString("cred_password", "") ?: "",
            hostname = p.getString("cred_hostname", "") ?: "",
        )
    }

    fun hasSavedCredentials(context: Context): Boolean = prefs(context).contains("cred_server")

    fun clearCredentials(context: Context) {
        prefs(context).edit()
            .remove("cred_protocol").remove("cred_server").remove("cred_username")
            .remove("cred_password").remove("cred_hostname")
            .apply()
    }

    fun saveBackupPassphrase(context: Context, passphrase: String) {
        prefs(context).edit().putString("backup_passphrase", passphrase).apply()
    }

    fun loadBackupPassphrase(context: Context): String? =
        prefs(context).getString("backup_passphrase", null)?.takeIf { it.isNotEmpty() }

    fun saveLastRemotePath(context: Context, path: String) {
        prefs(context).edit().putString("last_remote_path", path).apply()
    }

    fun loadLastRemotePath(context: Context): String? = prefs(context).getString("last_remote_path", null)

    fun saveSyncRules(context: Context, rules: List<SyncRule>) {
        val arr = JSONArray()
        rules.forEach { r ->
            arr.put(
                JSONObject()
                    .put("id", r.id)
                    .put("name", r.name)
                    .put("localPathOrUri", r.localPathOrUri)
                    .put("isDirectPath", r.isDirectPath)
                    .put("localFolderLabel", r.localFolderLabel)
                    .put("remotePath", r.remotePath)
                    .put("syncMode", r.syncMode.code)
                    .put("encryptBackup", r.encryptBackup)
                    .put("enabled", r.enabled)
                    .put("wifiOnly", r.wifiOnly)
                    .put("chargingOnly", r.chargingOnly)
                    .put("includeSubfolders", r.includeSubfolders)
                    .put("intervalMinutes", r.intervalMinutes)
                    .put("lastSyncEpochSec", r.lastSyncEpochSec ?: JSONObject.NULL)
                    .put("lastSummary", r.lastSummary)
                    .put("explorerOnly", r.explorerOnly)
            )
        }
        prefs(context).edit().putString("sync_rules", arr.toString()).apply()
    }

    fun loadSyncRules(context: Context): List<SyncRule> {
        val arr = JSONArray(prefs(context).getString("sync_rules", null) ?: return emptyList())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SyncRule(
                id = o.getString("id"),
                name = o.getString("name"),
                localPathOrUri = o.getString("localPathOrUri"),
                isDirectPath = o.getBoolean("isDirectPath"),
                localFolderLabel = o.getString("localFolderLabel"),
                remotePath = o.getString("remotePath"),
                syncMode = SyncMode.fromCode(o.getString("syncMode")),
                encryptBackup = o.getBoolean("encryptBackup"),
                enabled = o.getBoolean("enabled"),
                wifiOnly = o.getBoolean("wifiOnly"),
                chargingOnly = o.getBoolean("chargingOnly"),
                includeSubfolders = o.getBoolean("includeSubfolders"),
                intervalMinutes = o.getLong("intervalMinutes"),
                lastSyncEpochSec = if (o.isNull("lastSyncEpochSec")) null else o.getLong("lastSyncEpochSec"),
                lastSummary = o.getString("lastSummary"),
                explorerOnly = o.optBoolean("explorerOnly"),
            )
        }
    }

    fun deviceStorageRoot(): File = Environment.getExternalStorageDirectory()

    fun hasAllFilesAccess(): Boolean = Environment.isExternalStorageManager(deviceStorageRoot())

    fun canUseBiometrics(context: Context): Boolean {
        val manager = context.getSystemService(BiometricManager::class.java) ?: return false
        return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Samsung's Secure Folder runs the app as a separate user whose id starts at 150.
     */
    fun isRunningInSecureFolder(): Boolean = Process.myUid() / 100000 >= 150
}

// Opens the phone's settings page where the user grants this app all-files access.
fun openAllFilesAccessSettings(context: Context) {
    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
