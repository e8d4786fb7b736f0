/*
 * Holds one remote entry's metadata as an immutable value: name and path, kind and MIME type,
 * sizes and child counts with a partial-scan flag, permissions in three forms, ownership,
 * timestamps, inode, links and optional disk space.
 */
package com.prirerio.explorer

data class RemoteProperties(
    val name: String,
    val path: String,
    val parent: String?,
    val kind: String,
    val mimeType: String,
    val sizeBytes: Long,
    val diskUsageBytes: Long,
    val fileCount: Long,
    val dirCount: Long,
    val partialScan: Boolean,
    val permissions: Int,
    val permissionsStr: String,
    val octalMode: String,
    val ownerUid: Int?,
    val ownerName: String?,
    val groupGid: Int?,
    val groupName: String?,
    val createdUnix: Long?,
    val modifiedUnix: Long?,
    val accessedUnix: Long?,
    val inode: Long?,
    val hardLinks: Long?,
    val symlinkTarget: String?,
    val isHidden: Boolean,
    val isReadonly: Boolean,
    val diskSpace: DiskSpace?
)
