/*
 * Connects through PrirerioBridge using the protocol, server and login from VaultCredentials.
 */
package com.prirerio.explorer

suspend fun connectFromVault(creds: VaultCredentials): String =
    PrirerioBridge.connect(creds.protocol, creds.server, creds.username, creds.password)
