/*
 * Counts and byte total of one sync run, plus a readable message.
 */
package com.prirerio.explorer

data class SyncResultSummary(
    val uploaded: Int,
    val downloaded: Int,
    val skipped: Int,
    val failed: Int,
    val bytesTransferred: Long,
    val message: String,
)
