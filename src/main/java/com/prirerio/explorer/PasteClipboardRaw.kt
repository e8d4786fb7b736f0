/*
 * Turns a paste into one bridge call: cut paths are moved, others copied, both passed as a JSON
 * array.
 */
package com.prirerio.explorer

/** Moves or copies the clipboard paths into [dest], depending on whether they were cut. */
fun pasteClipboardRaw(clip: ClipboardState, dest: String): String =
    if (clip.isCut) {
        PrirerioBridge.movePaths(toJsonArray(clip.paths), dest)
    } else {
        PrirerioBridge.copyPaths(toJsonArray(clip.paths), dest)
    }
