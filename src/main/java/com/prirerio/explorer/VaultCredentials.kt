package com.prirerio.explorer

// Credentials for one server connection.
data class VaultCredentials(
    val protocol: String,
    val server: String,
    val username: String,
    val password: String,
    val hostname: String = "",
)
