/*
 * Runs the given block and returns its string result unchanged.
 */
package com.prirerio.explorer

suspend fun runOpRaw(block: () -> String): String = block()
