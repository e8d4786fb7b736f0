/*
 * Enrolls via PrirerioBridge.enrollAndLogin, passing on only the fingerprint from the TrustPrompt.
 */
package com.prirerio.explorer

suspend fun enrollTrusted(
    proto: String, srv: String,
    prompt: TrustPrompt, user: String, pw: String, deviceName: String,
): String = PrirerioBridge.enrollAndLogin(proto, srv, prompt.fingerprint, user, pw, deviceName)
