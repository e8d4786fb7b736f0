package com.prirerio.explorer

/**
 * A pending host-key trust decision.
 */
data class TrustPrompt(
    /** Address as shown to the user. */
    val displayAddr: String,
    /** Host the key belongs to. */
    val host: String,
    /** Host-key fingerprint. */
    val fingerprint: String,
)
