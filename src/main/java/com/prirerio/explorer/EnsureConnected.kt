/*
 * Returns whatever string PrirerioBridge.ensureConnected produces, with no extra handling.
 */
package com.prirerio.explorer

suspend fun ensureConnected(): String = PrirerioBridge.ensureConnected()
