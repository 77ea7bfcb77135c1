package com.velrirex.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import androidx.webkit.ServiceWorkerClientCompat

import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.model.BrowserTab

/**
 * Intercepte les requêtes lancées par des Service Workers pour y appliquer
 * le blocage de l'AdBlockManager.
 */
class MomoServiceWorkerClient(
    private val adBlockManager: AdBlockManager,
    private val activeTab: BrowserTab
) : ServiceWorkerClientCompat() {

    /**
     * Service Worker requests do not pass through the WebViewClient, so the same ad-block rules
     * are applied here against the tab URL.
     */
    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
        return adBlockManager.shouldInterceptRequest(request, activeTab.url)
    }
}
