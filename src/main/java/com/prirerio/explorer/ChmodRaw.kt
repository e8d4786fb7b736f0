/*
 * Forwards a mode change to PrirerioBridge.chmod, returning its string unchanged.
 */
package com.prirerio.explorer

suspend fun chmodRaw(path: String, mode: Int, recursive: Boolean): String =
    PrirerioBridge.chmod(path, mode, recursive)
