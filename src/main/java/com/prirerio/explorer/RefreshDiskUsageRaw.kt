package com.prirerio.explorer

/** Fetches the disk usage of [path] from the bridge as raw JSON text. */
fun refreshDiskUsageRaw(path: String): String = PrirerioBridge.diskUsage(path)
