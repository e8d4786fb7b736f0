/*
 * Immutable record of one upload or download, holding its byte progress, speed, status text and
 * any failure reason.
 */
package com.prirerio.explorer

/**
 * The defaults describe a fresh transfer: no bytes yet, zero speed, status "running", and no error
 * or local path.
 */
data class TransferItem(
    val id: Long,
    val name: String,
    val isUpload: Boolean,
    val bytesDone: Long = 0,
    val totalBytes: Long = 0,
    val speedBps: Double = 0.0,
    val status: String = "running",
    val error: String? = null,       // failure reason, if any
    val localPath: String? = null,   // local file path, if any
)
