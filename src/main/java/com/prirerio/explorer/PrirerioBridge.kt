/*
 * Declares the JNI entry points into the native prirerio_android library, which handles connecting,
 * remote file operations and transfers. Most calls return a String; callers here parse
 * uploadFile's result as JSON with a status field. Batch operations take their path lists as a
 * JSON string.
 */
package com.prirerio.explorer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PrirerioBridge {
    init {
        // The library loads the first time the object is touched, before any external call runs;
        // if it is missing, that first access throws.
        System.loadLibrary("prirerio_android")
    }

    external fun connect(protocol: String, server: String, username: String, password: String): String
    external fun enrollAndLogin(
        protocol: String,
        server: String,
        expectedFingerprint: String,
        username: String,
        password: String,
        deviceName: String
    ): String
    external fun ensureConnected(): String
    external fun resetServerCerts(protocol: String, server: String): String
    external fun disconnect()
    external fun listDir(path: String, showHidden: Boolean): String
    external fun createDir(path: String): String
    external fun createFile(path: String): String
    external fun readTextFile(path: String): String
    external fun writeTextFile(path: String, content: String): String
    external fun rename(from: String, to: String): String
    external fun deletePaths(pathsJson: String, trash: Boolean): String
    external fun copyPaths(sourcesJson: String, destDir: String): String
    external fun movePaths(sourcesJson: String, destDir: String): String
    external fun search(root: String, query: String): String
    external fun compress(sourcesJson: String, archivePath: String): String
    external fun extract(archivePath: String, destDir: String): String
    external fun properties(path: String): String
    /**
     * The transfer id ties a transfer to getTransferProgress and cancelTransfer, which other
     * callers can use while the transfer runs.
     */
    external fun uploadFile(localPath: String, remotePath: String, transferId: Long): String
    external fun downloadFile(remotePath: String, localPath: String, transferId: Long): String
    external fun initStorageDir(baseDir: String)
    external fun getTransferProgress(transferId: Long): String
    external fun cancelTransfer(transferId: Long)

    external fun chmod(path: String, mode: Int, recursive: Boolean): String
    external fun diskUsage(path: String): String
    external fun computeChecksum(path: String): String
}

fun parseEntry(o: JSONObject): RemoteEntry =
    RemoteEntry(
        name = o.optString("name"),
        path = o.optString("path"),
        kind = o.optString("kind"),
        isDir = o.optBoolean("is_dir"),
        size = o.optLong("size"),
        permissions = o.optInt("permissions"),
        permissionsStr = o.optString("permissions_str"),
        modifiedUnix = if (o.isNull("modified_unix")) null else o.optLong("modified_unix"),
        symlinkTarget = if (o.isNull("symlink_target")) null else o.optString("symlink_target"),
        mimeHint = o.optString("mime_hint"),
        isHidden = o.optBoolean("is_hidden"),
        isText = o.optBoolean("is_text"),
    )

fun parseDiskSpace(o: JSONObject?): DiskSpace? =
    if (o == null) {
        null
    } else {
        DiskSpace(
            totalBytes = o.optLong("total_bytes"),
            freeBytes = o.optLong("free_bytes"),
            availableBytes = o.optLong("available_bytes"),
            usedBytes = o.optLong("used_bytes"),
            usedFraction = o.optDouble("used_fraction", 0.0).toFloat().coerceIn(0f, 1f),
        )
    }

fun parseProperties(o: JSONObject): RemoteProperties =
    RemoteProperties(
        name = o.optString("name"),
        path = o.optString("path"),
        parent = if (o.isNull("parent")) null else o.optString("parent"),
        kind = o.optString("kind"),
        mimeType = o.optString("mime_type"),
        sizeBytes = o.optLong("size_bytes"),
        diskUsageBytes = o.optLong("disk_usage_bytes"),
        fileCount = o.optLong("file_count"),
        dirCount = o.optLong("dir_count"),
        partialScan = o.optBoolean("partial_scan"),
        permissions = o.optInt("permissions"),
        permissionsStr = o.optString("permissions_str"),
        octalMode = o.optString("octal_mode"),
        ownerUid = if (o.isNull("owner_uid")) null else o.optInt("owner_uid"),
        ownerName = if (o.isNull("owner_name")) null else o.optString("owner_name"),
        groupGid = if (o.isNull("group_gid")) null else o.optInt("group_gid"),
        groupName = if (o.isNull("group_name")) null else o.optString("group_name"),
        createdUnix = if (o.isNull("created_unix")) null else o.optLong("created_unix"),
        modifiedUnix = if (o.isNull("modified_unix")) null else o.optLong("modified_unix"),
        accessedUnix = if (o.isNull("accessed_unix")) null else o.optLong("accessed_unix"),
        inode = if (o.isNull("inode")) null else o.optLong("inode"),
        hardLinks = if (o.isNull("hard_links")) null else o.optLong("hard_links"),
        symlinkTarget = if (o.isNull("symlink_target")) null else o.optString("symlink_target"),
        isHidden = o.optBoolean("is_hidden"),
        isReadonly = o.optBoolean("is_readonly"),
        diskSpace = parseDiskSpace(o.optJSONObject("disk_space")),
    )

fun toJsonArray(paths: List<String>): String =
    JSONArray().apply { paths.forEach { put(it) } }.toString()

fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes"
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
    var v = bytes.toDouble()
    var i = 0
    // Scale down by 1024 until the value fits the largest matching unit
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    return when {
        v >= 100 -> String.format(Locale.US, "%.0f %s", v, units[i])
        v >= 10 -> String.format(Locale.US, "%.1f %s", v, units[i])
        else -> String.format(Locale.US, "%.2f %s", v, units[i])
    }
}

fun formatEpoch(unixSecs: Long?): String {
    if (unixSecs == null) return ""
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(unixSecs * 1000))
}

@JvmName("joinRemotePathOnto")
fun String.joinRemotePath(name: String): String = joinRemotePath(this, name)

fun joinRemotePath(base: String, name: String): String {
    val b = if (base == "/") "/" else base.trimEnd('/')
    val n = name.trimStart('/')
    return if (b == "/") "/$n" else "$b/$n"
}

fun parentRemotePath(path: String): String {
    if (path == "/" || path.isEmpty()) return "/"
    val p = path.trimEnd('/')
    val i = p.lastIndexOf('/')
    return if (i <= 0) "/" else p.substring(0, i)
}
