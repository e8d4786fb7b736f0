/*
 * Declares the JNI entry points into the native prirerio_android library, which handles connecting,
 * remote file operations and transfers. Most calls return a String; callers here parse
 * uploadFile's result as JSON with a status field. Batch operations take their path lists as a
 * JSON string.
 */
package com.prirerio.explorer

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
