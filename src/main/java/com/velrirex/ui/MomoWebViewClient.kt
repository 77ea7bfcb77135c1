/*
 * Runs navigation and page events for one tab's WebView. Every navigation is checked by the threat
 * detector, non-web schemes are sent to intents or cancelled, and each resource request goes
 * through the ad blocker. Page lifecycle events inject cosmetic CSS and YouTube scripts, then push
 * url, loading and back/forward state to the tab through onUpdateTab, keyed by activeTab.id.
 * Threats are checked twice: in shouldOverrideUrlLoading before a load starts, and in
 * onPageStarted, which stops a load already under way. mainFrameError is shared UI state that is
 * cleared at each page start and set by main-frame errors.
 */
package com.velrirex.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.features.threats.MomoThreatDetector
import com.velrirex.features.vpn.MomoVpnManager
import com.velrirex.features.youtube.YouTubePlaybackManager
import com.velrirex.model.BrowserTab
import com.velrirex.model.HistoryItem
import com.velrirex.network.UrlHandler
import com.velrirex.storage.MomoStorageManager

import org.json.JSONObject

class MomoWebViewClient(
    private val threatDetector: MomoThreatDetector,
    private val onUpdateTab: (String, (BrowserTab) -> BrowserTab) -> Unit,
    private val activeTab: BrowserTab,
    private val context: Context,
    private val adBlockManager: AdBlockManager,
    private val youTubePlaybackManager: YouTubePlaybackManager,
    private val mainFrameError: MutableState<String?>,
    private val storageManager: MomoStorageManager
) : WebViewClient() {

    /**
     * Returning true cancels the load in the WebView. Web URLs go ahead unless flagged as a
     * threat, and every other scheme is cancelled. Example: "tel:123" gives scheme "tel", which
     * opens an ACTION_VIEW intent and returns true.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?, 
        request: WebResourceRequest?
    ): Boolean {
        if (request == null) return false
        val uri = request.url ?: return false
        val urlStr = uri.toString()
        
        if (UrlHandler.isWebUrl(urlStr)) {
            val threatResult = threatDetector.checkUrl(urlStr)
            if (threatResult.isThreat) {
                // Stores the URL and the detector's decision and clears isLoading, so the tab can
                // show a block state instead of the page.
                onUpdateTab(activeTab.id) { it.copy(url = urlStr, blockedThreatUrl = urlStr, blockedThreatDecision = threatResult, isLoading = false) }
                return true
            }
            return false 
        } else {
            // A missing scheme becomes "", which matches no branch below and reaches the final
            // cancel.
            val scheme = uri.scheme?.lowercase() ?: ""

            // An intent: URI never starts an activity here. Only a web browser_fallback_url is
            // loaded into this view. A parse failure or a missing fallback still cancels the
            // navigation.
            if (scheme == "intent") {
                try {
                    val intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME)
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrBlank() && UrlHandler.isWebUrl(fallbackUrl)) {
                        view?.loadUrl(fallbackUrl)
                        return true
                    }
                } catch (e: Exception) { }
                return true
            }

            if (scheme in listOf("tel", "mailto", "sms", "geo")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // This runs when startActivity throws, for example when no app handles the
                    // scheme. The navigation stays cancelled in both cases.
                    Toast.makeText(context, "Application non trouvée pour $urlStr", Toast.LENGTH_SHORT).show()
                }
                return true
            }

            // Any remaining scheme is cancelled with no further handling.
            return true
        }
    }

    /**
     * Uses the url of the BrowserTab passed to the constructor. Copies made through onUpdateTab do
     * not replace that reference here.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        return adBlockManager.shouldInterceptRequest(request, activeTab.url)
    }

    /**
     * Runs on each history update. It re-injects the YouTube scripts and syncs url and the
     * back/forward flags without touching isLoading. isReload is not read.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        if (url != null && UrlHandler.isWebUrl(url)) {
            // Script YouTube : contrôle les contrôleurs publicitaires
            if (adBlockManager.isEnabled() && adBlockManager.isSiteEnabled(url)) {
                try {
                    // This is a substring test, so any URL that contains "youtube.com" or
                    // "youtu.be" anywhere counts as YouTube.
                    if ((url.contains("youtube.com") || url.contains("youtu.be")) && view != null) {
                        view.evaluateJavascript(adBlockManager.getYouTubeAdControllerScript(), null)
                    }
                } catch (e: Exception) {}
            }
            
            // Lecture continue YouTube
            if (youTubePlaybackManager.isContinuousPlaybackEnabled && youTubePlaybackManager.isYouTubeUrl(url)) {
                try {
                    if (view != null) {
                        view.evaluateJavascript(youTubePlaybackManager.getContinuousPlaybackScript(), null)
                    }
                } catch (e: Exception) {}
            }
            
            onUpdateTab(activeTab.id) { it.copy(
                url = url, 
                canGoBack = view?.canGoBack() == true, 
                canGoForward = view?.canGoForward() == true
            )}
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Clearing the error first means a new load hides the previous error until onReceivedError
        // sets it again.
        mainFrameError.value = null
        if (url != null && UrlHandler.isWebUrl(url)) {
            // Injection du CSS cosmétique
            if (adBlockManager.isEnabled() && adBlockManager.isSiteEnabled(url)) {
                try {
                    val antiPopupCss = adBlockManager.getCosmeticCss()
                    // quote wraps the CSS in a double-quoted literal with quotes and control
                    // characters escaped, so the CSS stays one JS string.
                    val escapedCss = JSONObject.quote(antiPopupCss)
                    // Falls back to documentElement because document.head may not exist yet when
                    // the page starts.
                    val script = "var s = document.createElement('style'); s.textContent = $escapedCss; (document.head || document.documentElement).appendChild(s);"
                    view?.evaluateJavascript(script, null)
                    
                    // Contrôle YouTube dès le début
                    if ((url.contains("youtube.com") || url.contains("youtu.be")) && view != null) {
                        view.evaluateJavascript(adBlockManager.getYouTubeAdControllerScript(), null)
                    }
                } catch (e: Exception) { }
            }
            
            // Lecture continue YouTube
            if (youTubePlaybackManager.isContinuousPlaybackEnabled && youTubePlaybackManager.isYouTubeUrl(url)) {
                try {
                    if (view != null) {
                        view.evaluateJavascript(youTubePlaybackManager.getContinuousPlaybackScript(), null)
                    }
                } catch (e: Exception) {}
            }
            
            // The threat check runs after injection. On a threat, the load stops, and the return
            // skips the isLoading = true update below.
            val threatResult = threatDetector.checkUrl(url)
            if (threatResult.isThreat) {
                view?.stopLoading()
                onUpdateTab(activeTab.id) { it.copy(url = url, blockedThreatUrl = url, blockedThreatDecision = threatResult, isLoading = false) }
                return
            }
            
            onUpdateTab(activeTab.id) { it.copy(
                url = url, 
                isLoading = true, 
                canGoBack = view?.canGoBack() == true, 
                canGoForward = view?.canGoForward() == true
            )}
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (url != null && UrlHandler.isWebUrl(url)) {
            // Private tabs write no history. The title falls back to the URL when the view has
            // none.
            if (!activeTab.isPrivate) {
                storageManager.addHistoryEntry(HistoryItem(url = url, title = view?.title ?: url))
            }

            // Injection du CSS cosmétique (CSS + YouTube)
            if (adBlockManager.isEnabled() && adBlockManager.isSiteEnabled(url)) {
                try {
                    val antiPopupCss = adBlockManager.getCosmeticCss()
                    val escapedCss = JSONObject.quote(antiPopupCss)
                    // By page finish this appends a second style element after the one added in
                    // onPageStarted.
                    val cssScript = "var s = document.createElement('style'); s.textContent = $escapedCss; document.head.appendChild(s);"
                    
                    view?.evaluateJavascript(cssScript, null)
                    
                    // Contrôle YouTube final
                    if ((url.contains("youtube.com") || url.contains("youtu.be")) && view != null) {
                        view.evaluateJavascript(adBlockManager.getYouTubeAdControllerScript(), null)
                    }
                } catch (e: Exception) { }
            }
            
            // Lecture continue YouTube
            if (view != null) youTubePlaybackManager.onPageFinished(view, url)
            
            onUpdateTab(activeTab.id) { it.copy(
                url = url, 
                isLoading = false, 
                canGoBack = view?.canGoBack() == true, 
                canGoForward = view?.canGoForward() == true
            )}
        }
    }

    /**
     * Credentials come from MomoVpnManager by host, as a pair of first = user name and second =
     * password. Without them, or without a handler, the WebViewClient default handling applies.
     */
    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        val credentials = MomoVpnManager.getAuthCredentials(host)
        if (credentials != null && handler != null) {
            handler.proceed(credentials.first, credentials.second)
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only main-frame failures set the error. Failed subresources are ignored. When the error
        // has no description, a fixed message is shown.
        if (request?.isForMainFrame == true) {
            mainFrameError.value = error?.description?.toString() ?: "Impossible d'accéder au site Web"
            onUpdateTab(activeTab.id) { it.copy(isLoading = false) }
        }
    }
}
