package com.prirerio.explorer

import java.io.File

/** Lists local directory contents sorted dirs-first, then by name (case-insensitive). */
fun listLocalFiles(dir: File): List<File> = runCatching {
    (dir.listFiles()?.toList() ?: emptyList<File>())
        .filter { !it.name.startsWith(".trashed-") }
        .sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name.lowercase() })
}.getOrDefault(emptyList())
