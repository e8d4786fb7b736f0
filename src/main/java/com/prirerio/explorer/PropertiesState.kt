/*
 * Immutable view state for one path: metadata and checksum each have their own loading, result and
 * error fields.
 */
package com.prirerio.explorer

data class PropertiesState(
    val path: String,
    val loading: Boolean = true,
    val props: RemoteProperties? = null,
    val error: String? = null,
    val checksumLoading: Boolean = false,
    val sha256: String? = null,
    val checksumBytes: Long = 0L,
    val checksumError: String? = null,
)
