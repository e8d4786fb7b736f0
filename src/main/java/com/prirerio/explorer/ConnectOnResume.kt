/*
 * Reconnects with vault credentials and discards the string PrirerioBridge.connect returns.
 */
package com.prirerio.explorer

suspend fun connectOnResume(creds: VaultCredentials) {
    PrirerioBridge.connect(creds.protocol, creds.server, creds.username, creds.password)
}
