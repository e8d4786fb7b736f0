package com.prirerio.explorer

/** Fetches the properties of [path] from the bridge as raw JSON text. */
fun openPropertiesRaw(path: String): String = PrirerioBridge.properties(path)
