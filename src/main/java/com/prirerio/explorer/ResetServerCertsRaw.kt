package com.prirerio.explorer

/** Resets the stored certificates for the server [srv] using protocol [proto]. */
fun resetServerCertsRaw(proto: String, srv: String): String =
    PrirerioBridge.resetServerCerts(proto, srv)
