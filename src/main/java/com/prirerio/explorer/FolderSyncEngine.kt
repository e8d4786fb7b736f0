/*
 * Backs up local folders to a remote server and restores them, driving the connection and each
 * transfer through PrirerioBridge and reading credentials, passphrases and rules from PrirerioVault.
 * runSyncRule walks either a filesystem directory or a SAF tree breadth-first, pairing each local
 * folder with its remote path. For each folder it lists the remote side once, uploads files that
 * are missing or differ there and, in two-way mode on direct paths, pulls remote-only entries
 * back. restoreFromServer walks a remote tree the same way into a local folder, and both share the
 * download-and-decrypt helper and one atomic transfer-id counter. Results come back as
 * SyncResultSummary counts plus a one-line summary string.
 */
package com.prirerio.explorer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless apart from the transfer-id counter, so every caller in the process draws ids from the
 * same sequence.
 */
object FolderSyncEngine {
    const val NOTIF_CHANNEL_ID = "prirerio_auto_sync"
    /**
     * getAndIncrement hands each upload or download its own id, which is passed to the bridge and
     * also embedded in cache temp-file names so two transfers never share a temp path.
     */
    private val syncTransferIds = AtomicLong(900000)

    /** Entry names skipped directly under a direct-path local root. */
    private val SKIP_ROOT_DIRS = setOf("Android/obb", ".thumbnails", ".trash", "Lost.dir", "LOST.DIR")

    /**
     * Called before every notification post; registering a channel whose id already exists does
     * not create a second channel, so repeated calls are harmless.
     */
    fun ensureNotificationChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Prirerio Auto Backup & Sync",
            NotificationManager.IMPORTANCE_LOW
        )
        nm.createNotificationChannel(ch)
    }

    private fun postSyncNotification(ctx: Context, ruleName: String, summary: String) {
        // Any failure while building or posting is swallowed, so a notification problem never
        // changes the sync result.
        runCatching {
            ensureNotificationChannel(ctx)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val n = NotificationCompat.Builder(ctx, NOTIF_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Prirerio Backup: $ruleName")
                .setContentText(summary)
                .setAutoCancel(true)
                .build()
            // The id comes from the rule name, so a later run of a rule with the same name
            // replaces the previous notification rather than stacking a new one.
            nm.notify(ruleName.hashCode(), n)
        }
    }

    /**
     * Runs one sync rule on the IO dispatcher.
     * @param reuseActiveConnection when true, uses the existing connection instead of logging in with saved credentials.
     * @param onProgress receives human-readable status lines on the IO thread.
     */
    suspend fun runSyncRule(
        ctx: Context,
        rule: SyncRule,
        reuseActiveConnection: Boolean,
        onProgress: ((String) -> Unit)? = null
    ): SyncResultSummary = withContext(Dispatchers.IO) {
        // Runs on every call, before any connect, listing or transfer through the bridge.
        PrirerioBridge.initStorageDir(ctx.filesDir.absolutePath)
        // Set only when this call opened the connection itself, so only that connection is closed
        // again on exit.
        var connectedByWorker = false

        if (!reuseActiveConnection) {
            // A missing saved login ends the run at once with one error and no bridge connection
            // attempted.
            val creds = PrirerioVault.loadCredentials(ctx)
                ?: return@withContext SyncResultSummary(0, 0, 0, 1, 0L, "No saved login — enable Keep Me Logged In")
            onProgress?.invoke("Connecting to ${creds.server}...")
            val connectJson = PrirerioBridge.connect(creds.protocol, creds.server, creds.username, creds.password)
            val connect = runCatching { JSONObject(connectJson) }.getOrNull()
            // If the reply is not valid JSON, connect is null and its status cannot equal "ok", so
            // a garbled reply also counts as a failed login.
            if (connect?.optString("status") != "ok") {
                return@withContext SyncResultSummary(
                    0,
                    0,
                    0,
                    1,
                    0L,
                    connect?.optString("message", null) ?: "Background login failed"
                )
            }
            connectedByWorker = true
        }

        val passphrase = if (rule.encryptBackup) PrirerioVault.loadBackupPassphrase(ctx) else null
        // With encryption on, a null or empty passphrase aborts before any transfer; this also
        // guarantees passphrase is non-empty in every encrypted path below.
        if (rule.encryptBackup && (passphrase.isNullOrEmpty())) {
            // This return happens before the try block, so its finally cannot close the connection
            // and it must be closed here.
            if (connectedByWorker) PrirerioBridge.disconnect()
            return@withContext SyncResultSummary(0, 0, 0, 1, 0L, "Set an Encryption Passphrase first")
        }

        var uploaded = 0
        var downloaded = 0
        var skipped = 0
        var errors = 0
        var bytesUp = 0L
        val scanRoots = mutableListOf<String>()

        try {
            // The remote root is created up front; its reply is not checked.
            PrirerioBridge.createDir(rule.remotePath)

            if (rule.isDirectPath) {
                val localRoot = File(rule.localPathOrUri)
                if (!localRoot.exists() || !localRoot.isDirectory) {
                    // Returning from inside try still runs the finally, which closes a
                    // worker-opened connection.
                    return@withContext SyncResultSummary(0, 0, 0, 1, 0L, "Local folder not found: ${rule.localPathOrUri}")
                }
                if (!localRoot.canRead()) {
                    return@withContext SyncResultSummary(
                        0, 0, 0, 1, 0L,
                        "Grant All-Files Storage Access to read ${rule.localFolderLabel}"
                    )
                }
                // Breadth-first queue of (local folder, remote folder path) pairs; each pair is
                // listed remotely exactly once when dequeued.
                val queue = ArrayDeque<Pair<File, String>>()
                queue.addLast(localRoot to rule.remotePath)
                while (queue.isNotEmpty()) {
                    val (dir, remoteBase) = queue.removeFirst()
                    onProgress?.invoke("Scanning ${dir.name.ifEmpty { rule.localFolderLabel }}...")
                    // A failed listing yields an empty list, so every local file in this folder is
                    // then treated as missing remotely and uploaded.
                    val remoteEntries = fetchRemoteEntries(remoteBase)
                    val remoteFiles = remoteEntries.filter { !it.isDir }.associateBy { it.name }

                    // A null listing skips this folder entirely, including its two-way pull step.
                    val localChildren = dir.listFiles() ?: continue
                    localChildren.forEach { local ->
                        val name = local.name
                        if (name.startsWith(".trashed-")) return@forEach
                        if (name == ".nomedia" || name == ".thumbnails") return@forEach
                        // The skip set is checked only for direct children of the root, not for
                        // deeper folders with the same names.
                        if (dir == localRoot && name in SKIP_ROOT_DIRS) return@forEach

                        when {
                            local.isDirectory -> {
                                if (!rule.includeSubfolders) return@forEach
                                // Under the root's Android folder, only Android/media is backed up.
                                if (dir == localRoot && name == "Android") {
                                    val media = File(local, "media")
                                    if (media.exists() && media.isDirectory && media.canRead()) {
                                        val mediaRemote = remoteBase.joinRemotePath("Android").joinRemotePath("media")
                                        PrirerioBridge.createDir(mediaRemote)
                                        queue.addLast(media to mediaRemote)
                                    }
                                } else {
                                    val nextRemote = remoteBase.joinRemotePath(name)
                                    PrirerioBridge.createDir(nextRemote)
                                    queue.addLast(local to nextRemote)
                                }
                            }
                            // Files that cannot be read match no branch and are counted nowhere:
                            // not skipped, not failed.
                            local.isFile && local.canRead() -> {
                                val localSize = local.length()
                                val uploadName = if (rule.encryptBackup) "$name.kenc" else name
                                val remoteSize = remoteFiles[uploadName]?.size
                                // An encrypted copy's size is never compared with the local size,
                                // so any non-empty .kenc counts as backed up; a plain file is
                                // skipped only on an exact match, e.g. local 1000 and remote 1000
                                // bytes, while remote 999 re-uploads.
                                val alreadyBackedUp = if (rule.encryptBackup) remoteSize != null && remoteSize > 0L else
                                    remoteSize != null && remoteSize == localSize
                                if (alreadyBackedUp) {
                                    skipped++
                                } else {
                                    onProgress?.invoke("Backing up $name...")
                                    val remoteFile = remoteBase.joinRemotePath(uploadName)
                                    val tid = syncTransferIds.getAndIncrement()
                                    // The null test is needed for the smart cast only; the earlier
                                    // passphrase check already rules out null whenever
                                    // encryptBackup is set.
                                    val ok = if (rule.encryptBackup && passphrase != null) {
                                        // The encrypted copy goes to the cache dir and is deleted
                                        // in finally whether encryption, upload or parsing
                                        // succeeded or not.
                                        val enc = File(ctx.cacheDir, "kenc_${tid}_$name.kenc")
                                        try {
                                            BackupCrypto.encryptFile(local, enc, passphrase)
                                            val r = PrirerioBridge.uploadFile(enc.absolutePath, remoteFile, tid)
                                            runCatching { JSONObject(r).optString("status") == "ok" }.getOrDefault(false)
                                        } catch (_: Exception) {
                                            false
                                        } finally {
                                            enc.delete()
                                        }
                                    } else {
                                        val r = PrirerioBridge.uploadFile(local.absolutePath, remoteFile, tid)
                                        runCatching { JSONObject(r).optString("status") == "ok" }.getOrDefault(false)
                                    }
                                    if (ok) {
                                        uploaded++
                                        bytesUp += localSize
                                    } else {
                                        errors++
                                    }
                                }
                            }
                        }
                    }

                    // Runs after the uploads and uses the listing fetched before them; files just
                    // uploaded exist locally, so they are skipped below rather than pulled back.
                    if (rule.syncMode == SyncMode.TWO_WAY_SYNC) {
                        remoteEntries.forEach { entry ->
                            when {
                                entry.isDir -> {
                                    if (!rule.includeSubfolders) return@forEach
                                    // Rejects names with separators or dot segments, so File(dir,
                                    // entry.name) always stays directly inside dir.
                                    if (!isPlainEntryName(entry.name)) return@forEach
                                    val localSub = File(dir, entry.name)
                                    // Only folders created here are queued; local subfolders that
                                    // already existed are reached by the local walk instead, which
                                    // keeps a folder from being visited twice.
                                    if (!localSub.exists()) {
                                        localSub.mkdirs()
                                        queue.addLast(localSub to entry.path)
                                    }
                                }
                                else -> {
                                    // The .kenc suffix, not rule.encryptBackup, decides
                                    // decryption, so an encrypted remote file under a
                                    // non-encrypting rule has no passphrase and fails as an error.
                                    val encrypted = entry.name.endsWith(".kenc")
                                    val plainName = if (encrypted) entry.name.removeSuffix(".kenc") else entry.name
                                    if (!isPlainEntryName(plainName)) {
                                        errors++
                                        return@forEach
                                    }
                                    val localFile = File(dir, plainName)
                                    // Pulling never overwrites a local file, whatever its size.
                                    if (localFile.exists()) return@forEach
                                    onProgress?.invoke("Downloading $plainName...")
                                    val tid = syncTransferIds.getAndIncrement()
                                    if (downloadSingleWithOptionalDecrypt(ctx, entry.path, localFile, encrypted, passphrase, tid)) {
                                        downloaded++
                                        bytesUp += localFile.length()
                                        // Collected paths are handed to the media scanner once the
                                        // walk ends.
                                        scanRoots.add(localFile.absolutePath)
                                    } else {
                                        errors++
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // SAF branch: the rule holds a tree URI string rather than a filesystem path.
                val treeUri = Uri.parse(rule.localPathOrUri)
                val root = DocumentFile.fromTreeUri(ctx, treeUri)
                // fromTreeUri can return null, and a revoked grant shows up as not existing or not
                // readable; all three end the run with one error.
                if (root == null || !root.exists() || !root.canRead()) {
                    return@withContext SyncResultSummary(0, 0, 0, 1, 0L, "Cannot read SAF folder (re-select folder)")
                }
                val queue = ArrayDeque<Pair<DocumentFile, String>>()
                queue.addLast(root to rule.remotePath)
                while (queue.isNotEmpty()) {
                    val (dir, remoteBase) = queue.removeFirst()
                    onProgress?.invoke("Scanning ${dir.name ?: rule.localFolderLabel}...")
                    val remoteEntries = fetchRemoteEntries(remoteBase)
                    val remoteFiles = remoteEntries.filter { !it.isDir }.associateBy { it.name }
                    // Unlike the direct-path walk, no root skip list, Android special case or
                    // two-way pull step applies here, so SAF rules only upload.
                    dir.listFiles().forEach { child ->
                        val name = child.name ?: return@forEach
                        if (name.startsWith(".trashed-")) return@forEach
                        if (name == ".nomedia") return@forEach
                        when {
                            child.isDirectory -> {
                                if (!rule.includeSubfolders) return@forEach
                                val nextRemote = remoteBase.joinRemotePath(name)
                                PrirerioBridge.createDir(nextRemote)
                                queue.addLast(child to nextRemote)
                            }
                            child.isFile -> {
                                val localSize = child.length()
                                val uploadName = if (rule.encryptBackup) "$name.kenc" else name
                                val remoteSize = remoteFiles[uploadName]?.size
                                // Encrypted uploads skip on any remote entry with that name, even
                                // a zero-byte one; plain uploads need an exact size match.
                                if (remoteSize != null && (rule.encryptBackup || remoteSize == localSize)) {
                                    skipped++
                                    return@forEach
                                }
                                onProgress?.invoke("Backing up $name...")
                                val tid = syncTransferIds.getAndIncrement()
                                // The bridge uploads from a filesystem path, so SAF content is
                                // first copied into the cache; slashes are replaced to keep the
                                // temp file inside cacheDir.
                                val tmp = File(ctx.cacheDir, "saf_${tid}_${name.replace('/', '_')}")
                                // Both temp paths are fixed up front so finally can delete them;
                                // deleting a file that was never created does nothing.
                                val toUpload = File(ctx.cacheDir, "saf_enc_${tid}_$name.kenc")
                                try {
                                    // A null stream makes error() throw, which the catch below
                                    // counts as a failure.
                                    ctx.contentResolver.openInputStream(child.uri)?.use { input ->
                                        tmp.outputStream().use { out -> input.copyTo(out) }
                                    } ?: error("Cannot open $name")
                                    val payload = if (rule.encryptBackup && passphrase != null) {
                                        BackupCrypto.encryptFile(tmp, toUpload, passphrase)
                                        toUpload
                                    } else {
                                        tmp
                                    }
                                    val remoteFile = remoteBase.joinRemotePath(uploadName)
                                    val r = PrirerioBridge.uploadFile(payload.absolutePath, remoteFile, tid)
                                    val ok = runCatching { JSONObject(r).optString("status") == "ok" }.getOrDefault(false)
                                    if (ok) {
                                        uploaded++
                                        bytesUp += localSize.coerceAtLeast(0L)
                                    } else {
                                        errors++
                                    }
                                } catch (_: Exception) {
                                    errors++
                                } finally {
                                    tmp.delete()
                                    toUpload.delete()
                                }
                            }
                        }
                    }
                }
            }

            // Refresh MediaStore so pulled files show up in other apps on this device.
            if (scanRoots.isNotEmpty()) {
                // Started with no MIME types and no callback; the scan completes asynchronously
                // after this method returns.
                MediaScannerConnection.scanFile(ctx, scanRoots.toTypedArray(), null, null)
            }

            // Example: 3 uploads, 10 skipped, 1 failure gives "Backed up 3 • Skipped 10 •
            // <formatted size> • Failed 1"; with no transfers it starts with "Up to date".
            val parts = mutableListOf<String>()
            if (uploaded > 0) parts.add("Backed up $uploaded")
            if (downloaded > 0) parts.add("Pulled $downloaded")
            if (parts.isEmpty()) parts.add("Up to date")
            parts.add("Skipped $skipped")
            if (bytesUp > 0L) parts.add(formatBytes(bytesUp))
            if (errors > 0) parts.add("Failed $errors")
            val summary = parts.joinToString(" • ")

            // Rules are reloaded and only the entry with this id is replaced, stamping the run
            // time in epoch seconds; early returns above skip this update.
            val updated = PrirerioVault.loadSyncRules(ctx).map {
                if (it.id == rule.id) {
                    it.copy(
                        lastSyncEpochSec = System.currentTimeMillis() / 1000,
                        lastSummary = summary
                    )
                } else {
                    it
                }
            }
            PrirerioVault.saveSyncRules(ctx, updated)

            // Notifies only for runs that opened their own connection and moved at least one file.
            if (!reuseActiveConnection && (uploaded > 0 || downloaded > 0)) {
                postSyncNotification(ctx, rule.name, summary)
            }

            return@withContext SyncResultSummary(uploaded, downloaded, skipped, errors, bytesUp, summary)
        } finally {
            // Runs on every exit from the try, including the early returns and thrown exceptions.
            if (connectedByWorker) PrirerioBridge.disconnect()
        }
    }

    /**
     * Downloads a remote backup tree into [localTargetRoot] on this device.
     * Decrypts .kenc files when [passphrase] is set.
     */
    suspend fun restoreFromServer(
        ctx: Context,
        remoteBackupRoot: String,
        localTargetRoot: File,
        passphrase: String?,
        overwriteExisting: Boolean = false,
        onProgress: ((String) -> Unit)? = null
    ): SyncResultSummary = withContext(Dispatchers.IO) {
        // Restores write through java.io.File paths, so nothing starts without all-files access.
        if (!PrirerioVault.hasAllFilesAccess()) {
            return@withContext SyncResultSummary(0, 0, 0, 1, 0L, "Grant All-Files Access to restore folders")
        }
        localTargetRoot.mkdirs()
        var downloaded = 0
        var skipped = 0
        var errors = 0
        var bytes = 0L
        val scanRoots = mutableListOf<String>()
        val queue = ArrayDeque<Pair<String, File>>()
        // Breadth-first queue of (remote folder path, local folder) pairs, starting at the given
        // roots.
        queue.addLast(remoteBackupRoot to localTargetRoot)
        while (queue.isNotEmpty()) {
            val (remoteDir, localDir) = queue.removeFirst()
            // Created on dequeue, so even a remote folder with no files gets a local counterpart.
            localDir.mkdirs()
            onProgress?.invoke("Checking $remoteDir...")
            fetchRemoteEntries(remoteDir).forEach { entry ->
                if (entry.isDir) {
                    // Folders with unsafe names are dropped silently, while unsafe file names
                    // below are counted as errors.
                    if (isPlainEntryName(entry.name)) {
                        queue.addLast(entry.path to File(localDir, entry.name))
                    }
                    return@forEach
                }
                val encrypted = entry.name.endsWith(".kenc")
                val plainName = if (encrypted) entry.name.removeSuffix(".kenc") else entry.name
                if (!isPlainEntryName(plainName)) {
                    errors++
                    return@forEach
                }
                val localFile = File(localDir, plainName)
                // Without overwrite, an existing local file is kept if the remote is encrypted
                // (sizes not comparable) or the sizes match; e.g. remote 500 vs local 400 bytes
                // downloads again and replaces it.
                if (!overwriteExisting && localFile.exists() && (encrypted || localFile.length() == entry.size)) {
                    skipped++
                    return@forEach
                }
                // Encrypted entries with no passphrase fail without any download attempt.
                if (encrypted && passphrase.isNullOrEmpty()) {
                    errors++
                    return@forEach
                }
                onProgress?.invoke("Restoring $plainName...")
                val tid = syncTransferIds.getAndIncrement()
                if (downloadSingleWithOptionalDecrypt(ctx, entry.path, localFile, encrypted, passphrase, tid)) {
                    downloaded++
                    bytes += localFile.length()
                    scanRoots.add(localFile.absolutePath)
                } else {
                    errors++
                }
            }
        }
        if (scanRoots.isNotEmpty()) {
            MediaScannerConnection.scanFile(ctx, scanRoots.toTypedArray(), null, null)
        }
        // Example: 4 restored, 2 skipped gives "Restored 4 file(s) (<formatted size>) • Skipped 2
        // existing".
        val summary = buildString {
            append("Restored $downloaded file(s)")
            if (bytes > 0L) append(" (${formatBytes(bytes)})")
            if (skipped > 0) append(" • Skipped $skipped existing")
            if (errors > 0) append(" • Failed $errors")
        }
        // The upload count is always zero for restores.
        SyncResultSummary(0, downloaded, skipped, errors, bytes, summary)
    }

    /**
     * Returns true only when the bridge reports status "ok" and, for encrypted entries, decryption
     * into localTarget completes.
     */
    private fun downloadSingleWithOptionalDecrypt(
        ctx: Context,
        remotePath: String,
        localTarget: File,
        encrypted: Boolean,
        passphrase: String?,
        tid: Long
    ): Boolean {
        // Parent folders are created so a download into a fresh subfolder has somewhere to land.
        localTarget.parentFile?.mkdirs()
        val ok = if (encrypted) {
            if (passphrase.isNullOrEmpty()) return false
            // Encrypted payloads land in the cache first and are decrypted into localTarget, so
            // the target receives only plaintext.
            val enc = File(ctx.cacheDir, "dec_${tid}_${localTarget.name}.kenc")
            try {
                val r = PrirerioBridge.downloadFile(remotePath, enc.absolutePath, tid)
                val st = runCatching { JSONObject(r).optString("status") == "ok" }.getOrDefault(false)
                // This return still runs finally, so the temp file is removed on a failed download
                // too.
                if (!st) return false
                BackupCrypto.decryptFile(enc, localTarget, passphrase)
                true
            } catch (_: Exception) {
                false
            } finally {
                enc.delete()
            }
        } else {
            val r = PrirerioBridge.downloadFile(remotePath, localTarget.absolutePath, tid)
            runCatching { JSONObject(r).optString("status") == "ok" }.getOrDefault(false)
        }
        return ok
    }

    /** True when [name] denotes a direct child of a local folder (no separators or dot segments). */
    private fun isPlainEntryName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && '/' !in name && '\u0000' !in name

    /**
     * Any failure to list, whether unparsable JSON, a non-"ok" status or a missing entries array,
     * yields an empty list, so callers treat the folder as empty.
     */
    private fun fetchRemoteEntries(remoteDir: String): List<RemoteEntry> {
        val json = PrirerioBridge.listDir(remoteDir, true)
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        if (root.optString("status") != "ok") return emptyList()
        val arr = root.optJSONArray("entries") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Entries are parsed in the order the server returned them.
                add(parseEntry(arr.getJSONObject(i)))
            }
        }
    }
}
