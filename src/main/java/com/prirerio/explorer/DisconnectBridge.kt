/*
 * Suspending wrapper that calls PrirerioBridge.disconnect, with no arguments or return value.
 */
package com.prirerio.explorer

suspend fun disconnectBridge() { PrirerioBridge.disconnect() }
