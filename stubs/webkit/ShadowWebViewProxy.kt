// Stand-in for the device WebView side of androidx.webkit's ProxyController and WebViewFeature,
// which Robolectric does not have (there PROXY_OVERRIDE is unsupported). Registered for every test
// in robolectric.properties: PROXY_OVERRIDE, and the profile and service-worker features that
// ShadowWebViewProfiles.kt stands in for, are reported supported, and the controller records the
// proxy rules and runs each callback on the executor it is given, as the WebView does once the
// override is applied or cleared.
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
        fun isFeatureSupported(feature: String): Boolean = feature in setOf(
            WebViewFeature.PROXY_OVERRIDE, WebViewFeature.MULTI_PROFILE, WebViewFeature.MULTI_PROCESS,
            WebViewFeature.SERVICE_WORKER_BASIC_USAGE, WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST
        )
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
