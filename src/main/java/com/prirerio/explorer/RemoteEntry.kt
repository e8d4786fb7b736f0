/*
 * Immutable record for one remote file-system entry.
 */
package com.prirerio.explorer

/**
 * modifiedUnix and symlinkTarget are nullable, so callers must handle entries that have neither.
 */
data class RemoteEntry(
    val name: String,
    val path: String,
    val kind: String,
    val isDir: Boolean,
    val size: Long,
    val permissions: Int,
    val permissionsStr: String,
    val modifiedUnix: Long?,
    val symlinkTarget: String?,
    val mimeHint: String,
    val isHidden: Boolean,
    val isText: Boolean,
)
