package com.prirerio.explorer

// One mounted drive from the connect answer: its mount point, file-system type and label.
data class MountEntry(
    val mountPoint: String,
    val fsType: String,
    val label: String,
)
