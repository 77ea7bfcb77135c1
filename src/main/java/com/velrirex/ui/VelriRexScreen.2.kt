package com.velrirex.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.velrirex.features.threats.MomoDownloadSafetyGuard
import com.velrirex.features.threats.MomoThreatDetector
import com.velrirex.memory.MomoTabMemoryManager
import com.velrirex.model.BrowserTab
import com.velrirex.network.UrlHandler

@Composable
fun VelriRexScreen(
    tabs: List<BrowserTab>,
    activeTabId: String,
    memoryManager: MomoTabMemoryManager,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onHome: () -> Unit,
    onSelectTab: (String) -> Unit,
    onAddTab: () -> Unit,
    onUpdateTab: (String, (BrowserTab) -> BrowserTab) -> Unit,
    onCloseTab: (String) -> Unit,
    onTogglePrivate: (Boolean) -> Unit,
    onMoveTab: (Int, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Falls back to the first tab when activeTabId matches none, so tabs must never be empty or
    // first() throws.
    val activeTab = tabs.firstOrNull { it.id == activeTabId } ?: tabs.first()
    var showTabsSheet by remember { mutableStateOf(false) }
    var showPrivacySheet by remember { mutableStateOf(false) }
    var showAISheet by remember { mutableStateOf(false) }
    var aiInitialPrompt by remember { mutableStateOf<String?>(null) }
    var showDownloadsSheet by remember { mutableStateOf(false) }
    var showBookmarksHistorySheet by remember { mutableStateOf(false) }
    var bookmarksHistoryInitialTab by remember { mutableIntStateOf(0) }
    var showOverflowMenu by remember { mutableStateOf(false) }
    var showFindInPage by remember { mutableStateOf(false) }
    var findQuery by remember { mutableStateOf("") }
    var isDesktopSite by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var currentProgress by remember { mutableIntStateOf(0) }
    var isCurrentBookmarked by remember { mutableStateOf(false) }
    var mainFrameError by remember { mutableStateOf<String?>(null) }
    var pendingDownloadReport by remember { mutableStateOf<MomoDownloadSafetyGuard.DownloadSafetyReport?>(null) }
    var pendingDownloadAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    val threatDetector = remember { MomoThreatDetector.getInstance(context) }
    fun handleNavigation(rawUrl: String) {
        val targetUrl = UrlHandler.toNavigationUrl(rawUrl)
        // The new-tab page skips the threat check and clears any earlier block or error state on
        // the tab.
        if (targetUrl == "momo://newtab") {
            onUpdateTab(activeTab.id) { it.copy(url = "momo://newtab", isHome = true, hasError = false, threatDecision = null, blockedUrl = null) }
            onHome()
            return
        }
        val threatDecision = threatDetector.checkUrl(targetUrl)
        // A flagged URL is stored on the tab with blockedUrl set, but neither onNavigate nor
        // loadUrl runs, so nothing is fetched.
        if (threatDecision.isThreat) {
            onUpdateTab(activeTab.id) { it.copy(url = targetUrl, isLoading = false, isHome = false, hasError = false, threatDecision = threatDecision, blockedUrl = targetUrl) }
            return
        }
        // Tab state is updated before loading so the UI shows the target URL even when no WebView
        // exists yet for this tab.
        onUpdateTab(activeTab.id) { it.copy(url = targetUrl, isHome = false, hasError = false, threatDecision = null, blockedUrl = null) }
        onNavigate(targetUrl)
        val webView = memoryManager.getActiveWebView(activeTab.id)
        webView?.loadUrl(targetUrl)
    }
    var customView by remember { mutableStateOf<View?>(null) }
    var customViewCallback by remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    var isReaderFullscreen by remember { mutableStateOf(false) }
    // Read at composition time and may be null, so back handling falls through to home when no
    // WebView is attached.
    val currentWebView: WebView? = memoryManager.getActiveWebView(activeTab.id)
    // Leave fullscreen video first, then page history, then home, then close the tab
    fun handleBack() {
        // Copied into a local so the null check holds for the delegated state property.
        val view = customView
        if (view != null) {
            // The callback runs before the view is cleared so the WebView itself leaves
            // fullscreen.
            customViewCallback?.onCustomViewHidden()
            customView = null
            customViewCallback = null
        } else {
            if (!activeTab.isHome && currentWebView != null && currentWebView.canGoBack()) {
                currentWebView.goBack()
            } else if (!activeTab.isHome) {
                onHome()
            } else if (tabs.size > 1) {
                memoryManager.removeTab(activeTab.id)
                onCloseTab(activeTab.id)
            }
        }
    }

    // Enabled only while an overlay is open; one back press closes all of them at once.
    BackHandler(enabled = showTabsSheet || showPrivacySheet || showAISheet || showDownloadsSheet || showBookmarksHistorySheet || showOverflowMenu || showFindInPage) {
        showTabsSheet = false
        showPrivacySheet = false
        showAISheet = false
        showDownloadsSheet = false
        showBookmarksHistorySheet = false
        showOverflowMenu = false
        showFindInPage = false
    }

    fun cancelPendingDownload() {
        // Both the report and the deferred action are cleared, so the held download cannot be
        // started later.
        pendingDownloadReport = null
        pendingDownloadAction = null
        Toast.makeText(context, "Téléchargement annulé par sécurité", Toast.LENGTH_SHORT).show()
    }

}
