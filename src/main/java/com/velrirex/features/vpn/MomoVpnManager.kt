package com.velrirex.features.vpn

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Manages the VPN-style proxy tunneling configuration using Jetpack WebKit's ProxyController.
 *
 * ProxyController applies to the whole WebView engine of the app process: calling
 * setProxyOverride overrides the proxy configuration for ALL WebView instances in the app,
 * so normal and VPN WebViews cannot be routed separately.
 *
 * VPN OPERATIONAL STATE:
 * The VPN is OFF by default. No proxy endpoints are configured out of the box; as long as none
 * is set, VPN routing stays inactive and the status message says so.
 *
 * PROVISIONING: To activate VPN routing, set endpoints with [setEndpoint] and credentials
 * with [setCredentials].
 */
class MomoVpnManager {

    /**
     * State kept here is shared by every manager instance in the process, which matches
     * ProxyController's own process-wide scope.
     */
    companion object {
        // -----------------------------------------------------------------------
        // 🌍 RUNTIME PROXY ENDPOINTS
        // Set at runtime; they take precedence over the region defaults.
        // -----------------------------------------------------------------------
        private val customEndpoints = mutableMapOf<VpnRegion, Pair<String, Int>>()

        private var proxyUsername: String = ""
        private var proxyPassword: String = ""

        /**
         * Configures host/port for a region. To unconfigure a region, pass empty host or port 0.
         */
        fun setEndpoint(region: VpnRegion, host: String, port: Int) {
            // A blank host or a non-positive port removes the runtime entry, so getEndpoint falls
            // back to the region's built-in host and port.
            if (host.isBlank() || port <= 0) {
                customEndpoints.remove(region)
            } else {
                customEndpoints[region] = Pair(host.trim(), port)
            }
        }

        /**
         * Retrieves host/port for a region, prioritized by custom assignment.
         */
        fun getEndpoint(region: VpnRegion): Pair<String, Int> {
            // A runtime entry wins; otherwise the enum values are used, which are blank host and
            // port 0 for every region, so nothing is reachable until setEndpoint is called.
            return customEndpoints[region] ?: Pair(region.host, region.port)
        }

        /**
         * Configures runtime username and password credentials for upstream proxy tunneling.
         */
        fun setCredentials(username: String, password: String) {
            // Trimming makes whitespace-only input blank, and getAuthCredentials then returns
            // null.
            proxyUsername = username.trim()
            proxyPassword = password.trim()
        }

        /**
         * Whitelists the configured gateway hostnames that may receive proxy credentials.
         * Prevents credentials from being handed to unknown proxies.
         */
        fun isAuthorizedProxy(requestHost: String?): Boolean {
            // Only the host is compared, never the port. The match is exact and case-insensitive
            // after trimming.
            if (requestHost.isNullOrBlank()) return false
            val cleanHost = requestHost.trim().lowercase()
            // Runtime hosts are already trimmed by setEndpoint. Blank region defaults are filtered
            // out so they never enter the list.
            val allowedHosts = customEndpoints.values.map { it.first.lowercase() }
                                 .plus(VpnRegion.values().map { it.host.lowercase() }.filter { it.isNotBlank() })
            return allowedHosts.contains(cleanHost)
        }

        /**
         * Retrieves configured auth credentials (as a Pair of username and password) if they exist AND
         * the requesting host is an authorized upstream proxy. Prevents fallback credential leakage.
         */
        fun getAuthCredentials(requestHost: String? = null): Pair<String, String>? {
            // Both values must be non-blank; a username without a password yields no credentials.
            if (proxyUsername.isBlank() || proxyPassword.isBlank()) return null
            // With requestHost null the allow-list check is skipped and the stored pair is
            // returned.
            if (requestHost != null && !isAuthorizedProxy(requestHost)) return null
            return Pair(proxyUsername, proxyPassword)
        }

        /**
         * Resets runtime proxy configurations, endpoints, and credentials.
         */
        fun clearEndpoints() {
            customEndpoints.clear()
            proxyUsername = ""
            proxyPassword = ""
        }
    }

    /**
     * Writable inside the module so that callers other than this class can change the state.
     */
    var state: VpnState = VpnState.UNCONFIGURED
        internal set

    var selectedRegion: VpnRegion = VpnRegion.AUTO
        private set

    var statusMessage: String = "Service non configuré"
        private set

    /**
     * The discovered Public IP while connected. Cleared on disconnect.
     */
    var currentPublicIp: String? = null
        private set

    /**
     * The Direct IP discovered by the direct check. Never overwritten by VPN IP.
     */
    var baselineDirectIp: String? = null
        private set

    /**
     * Runs each callback on the thread that hands it over, with no extra thread switch.
     */
    private val directExecutor = Executor { command -> command.run() }
    /**
     * A single worker, so direct and VPN IP checks run one after another, never in parallel.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()

    /**
     * Local loopback relay that forwards WebView traffic to the upstream proxy.
     */
    val localRelay = MomoLocalVpnRelay().apply {
        // Relay errors go through the same path as a relay found stopped during an IP check.
        onRelayError = { msg ->
            handleRelayFailure(msg)
        }
    }

    /**
     * Centralized failure handler triggered when local relay fails at runtime.
     */
    fun handleRelayFailure(errorMessage: String = "Panne du relais local") {
        // Only an active or pending connection is degraded. A failure after disconnect, or a
        // second failure while already in ERROR, leaves state and message unchanged.
        if (state == VpnState.CONNECTED || state == VpnState.CONNECTING) {
            state = VpnState.ERROR
            statusMessage = "VPN indisponible : $errorMessage"
            currentPublicIp = null
            localRelay.stop()
        }
    }

    /**
     * Indicates whether the VPN is currently connected and tunnel proxy overridden.
     */
    fun isConnected(): Boolean {
        return state == VpnState.CONNECTED
    }

    /**
     * Indicates if real infrastructure proxies are configured for this region,
     * using runtime endpoints first and the region defaults otherwise.
     */
    fun isInfrastructureProvisioned(region: VpnRegion = selectedRegion): Boolean {
        // Uses the same rule as the guard in connect, so the two always agree on whether a region
        // can connect.
        val (host, port) = getEndpoint(region)
        return host.isNotBlank() && port > 0
    }

    /**
     * Launches the proxy connection to the selected (or default) region.
     * Overrides the global Android WebView proxy via ProxyController.
     */
    fun connect(region: VpnRegion = selectedRegion, onStateChanged: ((VpnState, String) -> Unit)? = null) {
        // The region is recorded even if the checks below stop the connection.
        this.selectedRegion = region
        val (targetHost, targetPort) = getEndpoint(region)

        // Returns before the relay starts, so an unconfigured region never opens a local socket. A
        // connection still up for the previous region is disconnected first.
        if (targetHost.isBlank() || targetPort <= 0) {
            if (state == VpnState.CONNECTED || state == VpnState.CONNECTING) disconnect()
            state = VpnState.UNCONFIGURED
            statusMessage = "Service non configuré — En attente du déploiement de l'infrastructure de passerelle proxy sécurisée."
            onStateChanged?.invoke(state, statusMessage)
            return
        }

        // Checked before the relay starts, so an unsupported WebView leaves no relay running.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            state = VpnState.ERROR
            statusMessage = "VPN indisponible : ProxyController non supporté par la version de WebView du système."
            onStateChanged?.invoke(state, statusMessage)
            return
        }

        // CONNECTING is reported before the override is applied; CONNECTED follows only in the
        // override callback.
        state = VpnState.CONNECTING
        statusMessage = "Connexion sécurisée à ${region.displayName}…"
        onStateChanged?.invoke(state, statusMessage)

        try {
            // Find target host credentials
            val (targetUsername, targetPassword) = getAuthCredentials(targetHost) ?: Pair("", "")

            // Start local proxy interceptor
            val localPort = localRelay.start(
                remoteHost = targetHost,
                remotePort = targetPort,
                username = targetUsername,
                password = targetPassword
            )

            // Apply local loopback proxy route
            val proxyRule = "http://127.0.0.1:$localPort"
            val proxyConfig = ProxyConfig.Builder()
                .addProxyRule(proxyRule)
                .removeImplicitRules() // Don't let loopback addresses bypass the proxy implicitly
                .build()

            // State becomes CONNECTED only once WebView confirms the override.
            ProxyController.getInstance().setProxyOverride(proxyConfig, directExecutor) {
                state = VpnState.CONNECTED
                statusMessage = "Connecté via ${region.displayName} (127.0.0.1:$localPort)"
                onStateChanged?.invoke(state, statusMessage)

                // Verify the actual public egress IP asynchronously
                checkVpnPublicIp { discoveredIp ->
                    synchronized(localRelay) { if (localRelay.isRunning) currentPublicIp = discoveredIp }
                }
            }
        } catch (e: Exception) {
            // On failure to start local proxy or apply routing rules, tear down safely
            localRelay.stop()
            // The override was never applied if the exception came before or from
            // setProxyOverride, so only the relay and the IP need resetting.
            currentPublicIp = null
            state = VpnState.ERROR
            statusMessage = "VPN indisponible : ${e.message}"
            onStateChanged?.invoke(state, statusMessage)
        }
    }

    /**
     * Clears the proxy override and reverts back to normal direct network routing.
     */
    fun disconnect(onStateChanged: ((VpnState, String) -> Unit)? = null) {
        // The relay stops before the override is cleared, so a later failure of the clear still
        // leaves no relay running.
        localRelay.stop() // Shutdown socket and background loops first
        currentPublicIp = null

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // After a disconnect the state is DISCONNECTED or UNCONFIGURED, depending on whether
            // the selected region has an endpoint; it is never ERROR.
            state = if (isInfrastructureProvisioned()) VpnState.DISCONNECTED else VpnState.UNCONFIGURED
            statusMessage = if (isInfrastructureProvisioned()) "Déconnecté" else "Service non configuré"
            onStateChanged?.invoke(state, statusMessage)
            return
        }

        try {
            ProxyController.getInstance().clearProxyOverride(directExecutor) {
                state = if (isInfrastructureProvisioned()) VpnState.DISCONNECTED else VpnState.UNCONFIGURED
                statusMessage = if (isInfrastructureProvisioned()) "Déconnecté" else "Service non configuré"
                onStateChanged?.invoke(state, statusMessage)
            }
        } catch (e: Exception) {
            // Even if clearing fails in the native bridge, clear local settings to prevent broken UI
            state = if (isInfrastructureProvisioned()) VpnState.DISCONNECTED else VpnState.UNCONFIGURED
            statusMessage = if (isInfrastructureProvisioned()) "Déconnecté" else "Service non configuré"
            onStateChanged?.invoke(state, statusMessage)
        }
    }

    /**
     * Updates the selected region. If already connected, triggers reconnection.
     */
    fun selectRegion(region: VpnRegion) {
        selectedRegion = region
        if (isConnected()) {
            // The reconnect gets no callback, so its state changes are not reported to any
            // listener.
            connect(region)
        }
    }

    /**
     * Audits and verifies the direct egress public IP address without any proxy routing.
     * Caches this discovered IP into `baselineDirectIp`.
     */
    fun checkDirectPublicIp(onResult: (String?) -> Unit) {
        // Only check directly while the VPN is disconnected or unconfigured.
        if (state != VpnState.DISCONNECTED && state != VpnState.UNCONFIGURED) {
            // CONNECTING, CONNECTED and ERROR all answer null at once without a network request.
            onResult(null)
            return
        }

        backgroundExecutor.execute {
            var connection: java.net.HttpURLConnection? = null
            try {
                // Bypassing ALL WebView, Global Proxy settings, and using direct connection
                val url = java.net.URL("https://api.ipify.org")
                // NO_PROXY makes this connection ignore any JVM or system proxy selector.
                connection = url.openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection
                // Connect and read time out separately, so one check can take roughly 8 seconds
                // before returning null.
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "MOMO-Browser-Android/0.2.5")

                if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                    // Only the first line of the body is read; an empty body gives null.
                    val ip = reader.use { it.readLine()?.trim() }
                    // The baseline changes only on a 200 reply, and onResult runs on the
                    // background worker.
                    baselineDirectIp = ip
                    onResult(ip)
                } else {
                    onResult(null)
                }
            } catch (e: Exception) {
                // Ignore network failure during direct check
                onResult(null)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Audits and verifies the egress public IP address while connected to the local MOMO proxy.
     * Automatically binds to the local loopback proxy relay port.
     */
    fun checkVpnPublicIp(onResult: (String?) -> Unit) {
        // Cannot query through the Proxy if local relay has already terminated
        if (!localRelay.isRunning || localRelay.localPort <= 0) {
            // Immediate state degradation if socket is closed while showing CONNECTED
            if (isConnected()) {
                handleRelayFailure("Relais local arrêté")
            }
            onResult(null)
            return
        }

        // The port is read before the thread switch so the request uses the same relay that passed
        // the check.
        val currentRelayPort = localRelay.localPort
        backgroundExecutor.execute {
            // Re-verify state hasn't changed during thread switch
            if (!localRelay.isRunning || localRelay.localPort <= 0) {
                if (isConnected()) {
                    handleRelayFailure("Relais local arrêté")
                }
                onResult(null)
                return@execute
            }

            var connection: java.net.HttpURLConnection? = null
            try {
                // Route the request through the local relay loopback port
                val url = java.net.URL("https://api.ipify.org")
                // An HTTP-type proxy lets the HTTPS request reach the relay as a CONNECT tunnel.
                val proxy = java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress("127.0.0.1", currentRelayPort))
                connection = url.openConnection(proxy) as java.net.HttpURLConnection
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "MOMO-Browser-Android/0.2.5")

                if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                    val ip = reader.use { it.readLine()?.trim() }
                    // The caller of connect also stores this value through its own callback. Both
                    // store it under the relay's lock and only while the relay runs, so a
                    // disconnect, which stops the relay before clearing the IP, is not undone.
                    synchronized(localRelay) { if (localRelay.isRunning) currentPublicIp = ip }
                    onResult(ip)
                } else {
                    onResult(null)
                }
            } catch (e: Exception) {
                // If loopback query fails, report no IP
                onResult(null)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Convenience method to verify active routing IP.
     */
    fun checkPublicIp(onResult: (String?) -> Unit) {
        // CONNECTING counts as VPN; ERROR goes to the direct check, which returns null.
        if (isConnected() || state == VpnState.CONNECTING) {
            checkVpnPublicIp(onResult)
        } else {
            checkDirectPublicIp(onResult)
        }
    }
}
