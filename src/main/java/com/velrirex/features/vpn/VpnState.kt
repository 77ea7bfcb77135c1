package com.velrirex.features.vpn

enum class VpnState {
    DISCONNECTED,
    /**
     * Set when neither runtime nor default endpoint exists.
     */
    UNCONFIGURED, // No proxy endpoint is configured
    CONNECTING,
    CONNECTED,
    ERROR
}
