/*
 * Passes a path to PrirerioBridge.computeChecksum and returns its string result.
 */
package com.prirerio.explorer

suspend fun computeChecksum(path: String): String = PrirerioBridge.computeChecksum(path)
