/*
 * Forwards WebView page events into Compose state and tab updates. Load progress sets the shared
 * progress value and the tab's loading flag, and a received title is written to the tab.
 * Full-screen custom views are stored for the UI and released when they are hidden. Tab updates
 * always target the id of the tab captured when this client was constructed.
 */
package com.velrirex.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velrirex.model.BrowserTab

class TabChromeClient(
    private val onUpdateTab: (String, (BrowserTab) -> BrowserTab) -> Unit,
    private val activeTab: BrowserTab,
    private val currentProgress: MutableIntState,
    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        currentProgress.intValue = newProgress
        // The tab counts as loading below 100, so progress 45 sets isLoading to true and progress
        // 100 sets it to false.
        onUpdateTab(activeTab.id) { tab ->
            tab.copy(isLoading = newProgress < 100)
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (title.isNullOrBlank()) return
        // Null or blank titles are ignored, and longer titles are cut to 90 characters.
        onUpdateTab(activeTab.id) { tab ->
            tab.copy(title = title.take(90))
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        customView.value = view
        customViewCallback.value = callback
    }

    override fun onHideCustomView() {
        // The callback is notified before its reference is cleared, because clearing it first
        // would lose the reference.
        customViewCallback.value?.onCustomViewHidden()
        customView.value = null
        customViewCallback.value = null
    }
}
