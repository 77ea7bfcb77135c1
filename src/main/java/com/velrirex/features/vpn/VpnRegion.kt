/*
 * Lists the selectable proxy regions with a label, flag and default endpoint; every default here
 * is blank with port 0, so none counts as configured.
 */
package com.velrirex.features.vpn

enum class VpnRegion(val code: String, val displayName: String, val flag: String, val host: String, val port: Int) {
    AUTO("auto", "Optimal (Automatique)", "🌐", "", 0),
    EUROPE("eu", "Europe (Francfort)", "🇪🇺", "", 0),
    AMERICAS("us", "Amériques (New York)", "🇺🇸", "", 0),
    ASIA("sg", "Asie (Singapour)", "🇸🇬", "", 0);

    /**
     * Checks only these built-in defaults, not endpoints set at runtime through the manager.
     */
    fun isConfigured(): Boolean {
        return host.isNotBlank() && port > 0
    }

    override fun toString(): String = displayName
}
