/*
 * Connects to a server with the given protocol and credentials.
 */
package com.prirerio.explorer

suspend fun signInRaw(proto: String, srv: String, user: String, pw: String): String = PrirerioBridge.connect(proto, srv, user, pw)
