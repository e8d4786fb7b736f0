/*
 * Fetches the progress of the transfer with this ID.
 */
package com.prirerio.explorer

suspend fun updateProgressRaw(tid: Long): String = PrirerioBridge.getTransferProgress(tid)
