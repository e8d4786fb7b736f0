package com.prirerio.explorer

/** Reads a remote file's content as text through the bridge. */
fun openTextEditorRaw(entry: RemoteEntry): String = PrirerioBridge.readTextFile(entry.path)
