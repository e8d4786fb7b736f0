/*
 * Test stand-in for the native prirerio_android engine and the Prirerio server behind it: a
 * Robolectric shadow of PrirerioBridge whose methods answer every external call. It serves the
 * folder named by the system property "prirerio.served" as the server's file system ("/" is that
 * folder) and accepts the user "prirerio.user" with the password "prirerio.password"; all three are
 * read on each call. Answers are the JSON strings the app parses, computed from that folder and the
 * call's arguments. Trust in a server is kept as a file under the folder given to initStorageDir.
 */
package com.prirerio.explorer

import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.net.URLConnection
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrirerioBridge::class)
class PrirerioBridgeShadow {

    @Implementation
    fun connect(protocol: String, server: String, username: String, password: String): String = guard {
        val trust = trustFile(protocol, server)
        when {
            !trust.exists() -> JSONObject()
                .put("status", "trust_required")
                .put("display_addr", protocol + server)
                .put("host", server.substringBefore(':'))
                .put("fingerprint", fingerprint())
                .toString()
            trust.readText() != fingerprint() -> certMismatch("Server certificate does not match the trusted one")
            else -> login(server, username, password, enrolledNow = false)
        }
    }

    @Implementation
    fun enrollAndLogin(
        protocol: String,
        server: String,
        expectedFingerprint: String,
        username: String,
        password: String,
        deviceName: String
    ): String = guard {
        if (expectedFingerprint != fingerprint()) {
            certMismatch("Server fingerprint does not match")
        } else {
            val trust = trustFile(protocol, server)
            trust.parentFile?.mkdirs()
            trust.writeText(expectedFingerprint)
            login(server, username, password, enrolledNow = true)
        }
    }

    @Implementation
    fun ensureConnected(): String = if (connected) ok() else fail("Not connected")

    @Implementation
    fun resetServerCerts(protocol: String, server: String): String = guard {
        trustFile(protocol, server).delete()
        ok()
    }

    @Implementation
    fun disconnect() {
        connected = false
    }

    @Implementation
    fun listDir(path: String, showHidden: Boolean): String = answer {
        val dir = local(path)
        val entries = JSONArray()
        Files.list(dir).use { s -> s.toList() }
            .filter { showHidden || !it.fileName.toString().startsWith(".") }
            .sortedBy { it.fileName.toString() }
            .forEach { entries.put(entryJson(it)) }
        JSONObject().put("canonical_path", serverPath(dir)).put("entries", entries)
    }

    @Implementation
    fun createDir(path: String): String = answer {
        Files.createDirectories(local(path))
        JSONObject()
    }

    @Implementation
    fun createFile(path: String): String = answer {
        Files.createFile(local(path))
        JSONObject()
    }

    @Implementation
    fun readTextFile(path: String): String = answer {
        val p = local(path)
        require(isText(p)) { "Not a text file" }
        JSONObject().put("content", String(Files.readAllBytes(p), Charsets.UTF_8))
    }

    @Implementation
    fun writeTextFile(path: String, content: String): String = answer {
        Files.write(local(path), content.toByteArray(Charsets.UTF_8))
        JSONObject()
    }

    @Implementation
    fun rename(from: String, to: String): String = answer {
        Files.move(local(from), local(to))
        JSONObject()
    }

    @Implementation
    fun deletePaths(pathsJson: String, trash: Boolean): String = answer {
        paths(pathsJson).forEach { p ->
            if (trash) {
                // Trashed items go to /.trash; a name already there gets a number appended.
                val bin = Files.createDirectories(root().resolve(".trash"))
                var target = bin.resolve(p.fileName.toString())
                var i = 1
                while (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) target = bin.resolve("${p.fileName}.${i++}")
                Files.move(p, target)
            } else {
                Files.walk(p).use { s -> s.toList() }.reversed().forEach { Files.delete(it) }
            }
        }
        JSONObject()
    }

    @Implementation
    fun copyPaths(sourcesJson: String, destDir: String): String = answer {
        val dest = local(destDir)
        paths(sourcesJson).forEach { src ->
            val target = dest.resolve(src.fileName.toString())
            Files.walk(src).use { s -> s.toList() }.forEach {
                Files.copy(it, target.resolve(src.relativize(it).toString()), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            }
        }
        JSONObject()
    }

    @Implementation
    fun movePaths(sourcesJson: String, destDir: String): String = answer {
        val dest = local(destDir)
        paths(sourcesJson).forEach { Files.move(it, dest.resolve(it.fileName.toString())) }
        JSONObject()
    }

    @Implementation
    fun search(root: String, query: String): String = answer {
        val start = local(root)
        val entries = JSONArray()
        Files.walk(start).use { s -> s.toList() }
            .filter { it != start && it.fileName.toString().contains(query, ignoreCase = true) }
            .forEach { entries.put(entryJson(it)) }
        JSONObject().put("entries", entries)
    }

    @Implementation
    fun compress(sourcesJson: String, archivePath: String): String = answer {
        val sources = paths(sourcesJson)
        TarArchiveOutputStream(GzipCompressorOutputStream(Files.newOutputStream(local(archivePath)))).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            sources.forEach { src ->
                Files.walk(src).use { s -> s.toList() }.forEach { p ->
                    val name = src.parent.relativize(p).joinToString("/")
                    tar.putArchiveEntry(tar.createArchiveEntry(p.toFile(), name))
                    if (Files.isRegularFile(p)) Files.copy(p, tar)
                    tar.closeArchiveEntry()
                }
            }
        }
        JSONObject()
    }

    @Implementation
    fun extract(archivePath: String, destDir: String): String = answer {
        val dest = local(destDir)
        TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(local(archivePath)).buffered())).use { tar ->
            while (true) {
                val e = tar.nextEntry ?: break
                val target = dest.resolve(e.name).normalize()
                require(target.startsWith(dest)) { "Archive entry outside the folder: ${e.name}" }
                if (e.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING)
                    Files.setPosixFilePermissions(target, permsOf(e.mode))
                }
            }
        }
        JSONObject()
    }

    @Implementation
    fun properties(path: String): String = answer {
        val p = local(path)
        val a = Files.readAttributes(p, PosixFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        val isDir = Files.isDirectory(p)
        // A folder counts everything below it; a file counts itself.
        val below = if (isDir) Files.walk(p).use { s -> s.toList() }.filter { it != p } else listOf(p)
        val dirs = below.filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }
        val size = (below - dirs.toSet()).sumOf {
            Files.readAttributes(it, PosixFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).size()
        }
        val mode = modeOf(a.permissions())
        val name = p.fileName?.toString()?.takeIf { p != root() } ?: "/"
        JSONObject().put(
            "properties",
            JSONObject()
                .put("name", name)
                .put("path", serverPath(p))
                .put("parent", if (p == root()) JSONObject.NULL else serverPath(p.parent))
                .put("kind", kindOf(p, a))
                .put("mime_type", mimeOf(p))
                .put("size_bytes", size)
                .put("disk_usage_bytes", size)
                .put("file_count", (below.size - dirs.size).toLong())
                .put("dir_count", dirs.size.toLong())
                .put("partial_scan", false)
                .put("permissions", mode)
                .put("permissions_str", permissionsStr(p, a))
                .put("octal_mode", "%04o".format(mode))
                .put("owner_uid", Files.getAttribute(p, "unix:uid", LinkOption.NOFOLLOW_LINKS))
                .put("owner_name", a.owner().name)
                .put("group_gid", Files.getAttribute(p, "unix:gid", LinkOption.NOFOLLOW_LINKS))
                .put("group_name", a.group().name)
                .put("created_unix", a.creationTime().to(TimeUnit.SECONDS))
                .put("modified_unix", a.lastModifiedTime().to(TimeUnit.SECONDS))
                .put("accessed_unix", a.lastAccessTime().to(TimeUnit.SECONDS))
                .put("inode", (Files.getAttribute(p, "unix:ino", LinkOption.NOFOLLOW_LINKS) as Number).toLong())
                .put("hard_links", (Files.getAttribute(p, "unix:nlink", LinkOption.NOFOLLOW_LINKS) as Number).toLong())
                .put("symlink_target", if (a.isSymbolicLink) Files.readSymbolicLink(p).toString() else JSONObject.NULL)
                .put("is_hidden", name.startsWith("."))
                .put("is_readonly", !Files.isWritable(p))
                .put("disk_space", diskJson(p)),
        )
    }

    @Implementation
    fun uploadFile(localPath: String, remotePath: String, transferId: Long): String =
        transfer(transferId) { Path.of(localPath) to local(remotePath) }

    @Implementation
    fun downloadFile(remotePath: String, localPath: String, transferId: Long): String =
        transfer(transferId) { local(remotePath) to Path.of(localPath) }

    @Implementation
    fun initStorageDir(baseDir: String) {
        storageDir = baseDir
    }

    @Implementation
    fun getTransferProgress(transferId: Long): String {
        // An unknown id answers without a status, which the app's progress poller ignores.
        val t = transfers[transferId] ?: return JSONObject().put("message", "No such transfer").toString()
        return JSONObject()
            .put("status", t.status)
            .put("bytes_done", t.bytesDone)
            .put("total_bytes", t.totalBytes)
            .put("speed_bps", t.speedBps)
            .put("error", t.error ?: JSONObject.NULL)
            .toString()
    }

    @Implementation
    fun cancelTransfer(transferId: Long) {
        transfers[transferId]?.cancelled = true
    }

    @Implementation
    fun chmod(path: String, mode: Int, recursive: Boolean): String = answer {
        val p = local(path)
        val targets = if (recursive) Files.walk(p).use { s -> s.toList() }.reversed() else listOf(p)
        targets.filter { !Files.isSymbolicLink(it) }.forEach { Files.setPosixFilePermissions(it, permsOf(mode)) }
        JSONObject()
    }

    @Implementation
    fun diskUsage(path: String): String = answer { JSONObject().put("disk", diskJson(local(path))) }

    @Implementation
    fun computeChecksum(path: String): String = answer {
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        Files.newInputStream(local(path)).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
                bytes += n
            }
        }
        JSONObject().put("sha256", digest.digest().joinToString("") { "%02x".format(it) }).put("bytes_hashed", bytes)
    }

    /** One copy's progress, read by getTransferProgress while the copy runs on another thread. */
    private class Transfer {
        @Volatile var bytesDone = 0L
        @Volatile var totalBytes = 0L
        @Volatile var speedBps = 0.0
        @Volatile var status = "running"
        @Volatile var error: String? = null
        @Volatile var cancelled = false
    }

    companion object {
        private const val MAX_ATTEMPTS = 5

        @Volatile private var connected = false
        @Volatile private var failedAttempts = 0
        @Volatile private var storageDir: String? = null
        private val transfers = ConcurrentHashMap<Long, Transfer>()

        /** Ends the session and forgets failed attempts and transfers, so each test starts afresh. */
        @JvmStatic
        fun reset() {
            connected = false
            failedAttempts = 0
            transfers.clear()
        }

        private fun root(): Path = File(System.getProperty("prirerio.served")!!).canonicalFile.toPath()

        /** The served folder's file for a server path; paths may not leave the folder. */
        private fun local(path: String): Path {
            val root = root()
            val p = root.resolve(path.trimStart('/')).normalize()
            require(p.startsWith(root)) { "Path outside the server root: $path" }
            return p
        }

        private fun serverPath(p: Path): String = "/" + root().relativize(p).joinToString("/")

        private fun paths(json: String): List<Path> {
            val arr = JSONArray(json)
            return (0 until arr.length()).map { local(arr.getString(it)) }
        }

        /** The server's certificate fingerprint, a SHA-256 of the served folder's location. */
        private fun fingerprint(): String =
            MessageDigest.getInstance("SHA-256").digest("prirerio:${root()}".toByteArray())
                .joinToString(":") { "%02X".format(it) }

        private fun trustFile(protocol: String, server: String): File =
            File(File(storageDir, "trusted_servers"), (protocol + server).replace(Regex("[^A-Za-z0-9.-]"), "_"))

        private fun login(server: String, username: String, password: String, enrolledNow: Boolean): String {
            if (username != System.getProperty("prirerio.user") || password != System.getProperty("prirerio.password")) {
                failedAttempts++
                return JSONObject()
                    .put("status", "error")
                    .put("message", "Invalid username or password")
                    .put("attempts_remaining", (MAX_ATTEMPTS - failedAttempts).coerceAtLeast(0))
                    .toString()
            }
            failedAttempts = 0
            connected = true
            val root = root()
            return JSONObject()
                .put("status", "ok")
                .put("hostname", server.substringBefore(':'))
                .put("username", username)
                .put("home_dir", "/")
                .put("root_dir", "/")
                .put("initial_path", JSONObject.NULL)
                .put(
                    "mounts",
                    JSONArray().put(
                        JSONObject()
                            .put("mount_point", "/")
                            .put("fs_type", Files.getFileStore(root).type())
                            .put("label", root.fileName?.toString() ?: "/"),
                    ),
                )
                .put("enrolled_now", enrolledNow)
                .toString()
        }

        private fun entryJson(p: Path): JSONObject {
            val a = Files.readAttributes(p, PosixFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            val isDir = Files.isDirectory(p)
            return JSONObject()
                .put("name", p.fileName.toString())
                .put("path", serverPath(p))
                .put("kind", kindOf(p, a))
                .put("is_dir", isDir)
                .put("size", if (isDir) 0L else p.toFile().length())
                .put("permissions", modeOf(a.permissions()))
                .put("permissions_str", permissionsStr(p, a))
                .put("modified_unix", a.lastModifiedTime().to(TimeUnit.SECONDS))
                .put("symlink_target", if (a.isSymbolicLink) Files.readSymbolicLink(p).toString() else JSONObject.NULL)
                .put("mime_hint", mimeOf(p))
                .put("is_hidden", p.fileName.toString().startsWith("."))
                .put("is_text", isText(p))
        }

        private fun kindOf(p: Path, a: PosixFileAttributes): String = when {
            a.isSymbolicLink -> "symlink"
            Files.isDirectory(p) -> "dir"
            else -> "file"
        }

        private fun permissionsStr(p: Path, a: PosixFileAttributes): String =
            (if (a.isSymbolicLink) "l" else if (Files.isDirectory(p)) "d" else "-") +
                PosixFilePermissions.toString(a.permissions())

        private fun mimeOf(p: Path): String = when {
            Files.isDirectory(p) -> "inode/directory"
            else -> URLConnection.guessContentTypeFromName(p.fileName.toString())
                ?: if (isText(p)) "text/plain" else "application/octet-stream"
        }

        /** A regular file is text when its first 4 KiB hold no NUL byte. */
        private fun isText(p: Path): Boolean {
            if (!Files.isRegularFile(p)) return false
            val head = Files.newInputStream(p).use { it.readNBytes(4096) }
            return head.none { it == 0.toByte() }
        }

        // PosixFilePermission's order runs from OWNER_READ (0400) to OTHERS_EXECUTE (0001).
        private fun modeOf(perms: Set<PosixFilePermission>): Int = perms.sumOf { 1 shl (8 - it.ordinal) }

        private fun permsOf(mode: Int): Set<PosixFilePermission> =
            PosixFilePermission.values().filter { mode and (1 shl (8 - it.ordinal)) != 0 }.toSet()

        private fun diskJson(p: Path): JSONObject {
            val store = Files.getFileStore(p)
            val total = store.totalSpace
            val free = store.unallocatedSpace
            return JSONObject()
                .put("total_bytes", total)
                .put("free_bytes", free)
                .put("available_bytes", store.usableSpace)
                .put("used_bytes", total - free)
                .put("used_fraction", if (total > 0) (total - free).toDouble() / total else 0.0)
        }

        /** Copies the pair's first path to its second, keeping progress under the transfer id. */
        private fun transfer(id: Long, paths: () -> Pair<Path, Path>): String {
            val t = Transfer()
            transfers[id] = t
            return try {
                check(connected) { "Not connected" }
                val (from, to) = paths()
                t.totalBytes = Files.size(from)
                val start = System.nanoTime()
                Files.newInputStream(from).use { input ->
                    Files.newOutputStream(to).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (!t.cancelled) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            t.bytesDone += n
                            t.speedBps = t.bytesDone / ((System.nanoTime() - start) / 1e9).coerceAtLeast(1e-3)
                        }
                    }
                }
                if (t.cancelled) {
                    Files.deleteIfExists(to)
                    t.status = "cancelled"
                    fail("Transfer cancelled")
                } else {
                    t.status = "completed"
                    ok()
                }
            } catch (e: Exception) {
                t.error = message(e)
                t.status = "failed"
                fail(t.error!!)
            }
        }

        private fun ok(): String = JSONObject().put("status", "ok").toString()

        private fun fail(message: String): String =
            JSONObject().put("status", "error").put("message", message).toString()

        private fun certMismatch(message: String): String =
            JSONObject().put("status", "error").put("message", message).put("cert_mismatch", true).toString()

        /** Runs a call, turning any exception into an error answer. */
        private fun guard(block: () -> String): String =
            try {
                block()
            } catch (e: Exception) {
                fail(message(e))
            }

        /** Runs a call that needs a session; the block's fields are answered with status "ok". */
        private fun answer(block: () -> JSONObject): String = guard {
            if (!connected) fail("Not connected") else block().put("status", "ok").toString()
        }

        /** The exception as a message, with the served folder's location taken out of paths. */
        private fun message(e: Exception): String {
            val text = when (e) {
                is NoSuchFileException -> "No such file or directory: ${e.file}"
                is FileAlreadyExistsException -> "Already exists: ${e.file}"
                is DirectoryNotEmptyException -> "Directory not empty: ${e.file}"
                is AccessDeniedException -> "Permission denied: ${e.file}"
                else -> e.message ?: e.javaClass.simpleName
            }
            val root = runCatching { root().toString() }.getOrNull() ?: return text
            return text.replace(root, "")
        }
    }
}
