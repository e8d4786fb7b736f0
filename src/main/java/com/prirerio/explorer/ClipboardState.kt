/*
 * Holds copied or cut paths; isCut tells a cut apart from a copy.
 */
package com.prirerio.explorer

data class ClipboardState(val paths: List<String>, val isCut: Boolean)
