/*
 * Server connection profile whose defaults allow construction with no arguments.
 */
package com.prirerio.explorer

data class SavedServerProfile(
    val protocol: String = "quic://",
    val server: String = "",
    val username: String = "",
    val label: String = ""
)
