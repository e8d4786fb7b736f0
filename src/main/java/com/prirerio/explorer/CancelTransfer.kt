/*
 * Forwards a transfer id to PrirerioBridge.cancelTransfer, returning nothing to callers.
 */
package com.prirerio.explorer

suspend fun cancelTransfer(id: Long) { PrirerioBridge.cancelTransfer(id) }
