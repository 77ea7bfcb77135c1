package com.velrirex.memory

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Implémentation Android réelle de [TabWebViewInstance] se basant sur [WebView].
 */
class AndroidTabWebView(val webView: WebView) : TabWebViewInstance {
    /**
     * Returns true only when WebView.saveState gives back a non-null history list; a null result
     * or any thrown exception yields false.
     */
    override fun saveState(outState: Bundle): Boolean {
        return try {
            webView.saveState(outState) != null
        } catch (_: Exception) {
            false
        }
    }

    override fun restoreState(inState: Bundle): Boolean {
        return try {
            // A null result from WebView.restoreState means no state was restored, so this reports
            // false, as it does when an exception is thrown.
            webView.restoreState(inState) != null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each lifecycle call here swallows its own exception, so a caller that runs stopLoading,
     * loadUrl, onPause and destroy in a row still reaches destroy.
     */
    override fun stopLoading() {
        try {
            webView.stopLoading()
        } catch (_: Exception) {}
    }

    override fun loadUrl(url: String) {
        try {
            webView.loadUrl(url)
        } catch (_: Exception) {}
    }

    override fun onPause() {
        try {
            webView.onPause()
        } catch (_: Exception) {}
    }

    override fun onResume() {
        try {
            webView.onResume()
        } catch (_: Exception) {}
    }

    override fun destroy() {
        try {
            // Detaches the WebView from any parent ViewGroup before destroying it.
            val parent = webView.parent
            if (parent is ViewGroup) {
                parent.removeView(webView)
            }
            webView.removeAllViews()
            webView.destroy()
        } catch (_: Exception) {}
    }

    override fun freeMemory() {
        try {
            webView.freeMemory()
        } catch (_: Exception) {}
    }
}
