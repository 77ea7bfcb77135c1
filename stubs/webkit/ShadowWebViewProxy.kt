// Stand-in for the device WebView side of androidx.webkit's ProxyController and WebViewFeature,
// which Robolectric does not have (there PROXY_OVERRIDE is unsupported). Used in tests through
// @Config(shadows = [ShadowWebViewFeature::class, ShadowProxyController::class]): PROXY_OVERRIDE is
// reported supported, and the controller records the proxy rules and runs each callback on the
// executor it is given, as the WebView does once the override is applied or cleared.
package com.velrirex.stubs.webkit

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.PROXY_OVERRIDE
    }
}

@Implements(ProxyController::class)
class ShadowProxyController {
    companion object {
        /** The proxy rules of the override in force, or null when there is none. */
        @Volatile
        var proxyRules: List<String>? = null

        private val controller = object : ProxyController() {
            override fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
                proxyRules = proxyConfig.proxyRules.map { it.url }
                executor.execute(listener)
            }

            override fun clearProxyOverride(executor: Executor, listener: Runnable) {
                proxyRules = null
                executor.execute(listener)
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ProxyController = controller
    }
}
