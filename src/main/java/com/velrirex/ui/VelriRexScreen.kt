/*
 * Composes the browser's main screen. It has a top bar with an overflow menu and a content area
 * that shows a threat warning, the home screen, a file reader or a web page, plus sheets and
 * dialogs driven by local boolean states. Tab data stays with the caller: the screen reads `tabs`
 * and reports changes through `onUpdateTab`, `onNavigate` and the tab callbacks. The memory
 * manager owns each tab's WebView, which is reused or created inside `AndroidView`. Address-bar,
 * home, AI and bookmark navigations go through `performSafeNavigate`, which checks the URL with
 * the threat detector before loading. WebView downloads are checked again and may wait in a
 * warning dialog until the user decides.
 */
package com.velrirex.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewFeature
import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.downloads.MomoDownloadManager
import com.velrirex.features.threats.MomoDownloadSafetyGuard
import com.velrirex.features.threats.MomoThreatDetector
import com.velrirex.features.vpn.MomoVpnManager
import com.velrirex.features.youtube.YouTubePlaybackManager
import com.velrirex.memory.MomoTabMemoryManager
import com.velrirex.model.Bookmark
import com.velrirex.model.BrowserTab
import com.velrirex.network.UrlHandler
import com.velrirex.privacy.MomoProfileManager
import com.velrirex.reader.MomoReaderView
import com.velrirex.storage.MomoStorageManager
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoSurface
import java.io.File

/**
 * The caller owns `tabs` and `activeTabId` and applies every change. This screen never edits a tab
 * itself; it passes a tab id and a transform to `onUpdateTab`. The default `memoryManager` is
 * remembered, so the same instance and its WebViews outlive recompositions.
 */
@Composable
fun VelriRexScreen(
    tabs: List<BrowserTab>,
    activeTabId: String,
    memoryManager: MomoTabMemoryManager = remember { MomoTabMemoryManager() },
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onHome: () -> Unit,
    onNewTab: (url: String?) -> Unit,
    onNewPrivateTab: (() -> Unit)? = null,
    onOpenReaderTab: (file: File, type: String) -> Unit = { _, _ -> },
    onSelectTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    onUpdateTab: (String, (BrowserTab) -> BrowserTab) -> Unit,
    modifier: Modifier = Modifier
) {
    var showTabsSheet by remember { mutableStateOf(false) }
    // Several flags are kept both as a `State` object and as a delegated var. The object is handed
    // to helpers such as the overflow menu content, the find bar and the WebView clients, which
    // write to it. The screen itself reads and writes through the var.
    val showPrivacySheetState = remember { mutableStateOf(false) }
    var showPrivacySheet by showPrivacySheetState
    val showAISheetState = remember { mutableStateOf(false) }
    var showAISheet by showAISheetState
    // Set when text is selected in the reader and cleared only by the AI sheet's dismiss callback.
    var aiInitialPrompt by remember { mutableStateOf<String?>(null) }
    val showDownloadsSheetState = remember { mutableStateOf(false) }
    var showDownloadsSheet by showDownloadsSheetState
    val showBookmarksHistorySheetState = remember { mutableStateOf(false) }
    var showBookmarksHistorySheet by showBookmarksHistorySheetState
    // Index of the tab that `MomoBookmarksHistorySheet` opens on. In this function it is only
    // written through the state object given to the overflow menu content.
    val bookmarksHistoryInitialTabState = remember { mutableIntStateOf(0) }
    var bookmarksHistoryInitialTab by bookmarksHistoryInitialTabState
    val showOverflowMenuState = remember { mutableStateOf(false) }
    var showOverflowMenu by showOverflowMenuState
    val showFindInPageState = remember { mutableStateOf(false) }
    var showFindInPage by showFindInPageState
    val findQueryState = remember { mutableStateOf("") }
    var findQuery by findQueryState
    val isDesktopSiteState = remember { mutableStateOf(false) }
    var isDesktopSite by isDesktopSiteState
    val showAboutDialogState = remember { mutableStateOf(false) }
    var showAboutDialog by showAboutDialogState
    // Written by `TabChromeClient` through the state object and passed to the address bar as the
    // load progress.
    val currentProgressState = remember { mutableIntStateOf(0) }
    var currentProgress by currentProgressState
    // If `activeTabId` matches no tab, the first tab is used. If `tabs` is empty, a default
    // `BrowserTab()` is used. For example, id "x" with tabs [a, b] resolves to a.
    val activeTab = tabs.firstOrNull { it.id == activeTabId } ?: tabs.firstOrNull() ?: BrowserTab()
    val context = LocalContext.current
    // Bookmark state tracked reactively per-URL so toggle immediately updates the icon
    val storageManager = remember { MomoStorageManager(context) }
    // Keyed on the URL, so a new state is created, and storage is read again, whenever the active
    // page changes. The bookmark toggle then flips this value directly without reading storage
    // again.
    var isCurrentBookmarked by remember(activeTab.url) { mutableStateOf(storageManager.isBookmarked(activeTab.url)) }
    val aiManager = remember { MomoAIManager(context) }

    // Keyed on the tab id, so switching tabs starts with no error and one tab's error overlay
    // never shows on another. `MomoWebViewClient` receives the state object and sets the message.
    val mainFrameErrorState = remember(activeTab.id) { mutableStateOf<String?>(null) }
    var mainFrameError by mainFrameErrorState

    // These managers are created once per entry of this screen into composition and shared by the
    // address bar, the sheets and every WebView client built here.
    val adBlockManager = remember { AdBlockManager() }
    val vpnManager = remember { MomoVpnManager() }

    // The threat detector comes from `getInstance` and is remembered. Navigation, download checks
    // and the warning screen's override all use this one reference.
    val threatDetector = remember { MomoThreatDetector.getInstance(context) }
    val youTubePlaybackManager = remember { YouTubePlaybackManager(context) }

    // Download waiting for the user's decision in the safety warning dialog
    var pendingDownloadReport by remember { mutableStateOf<MomoDownloadSafetyGuard.DownloadSafetyReport?>(null) }
    // Holds the closure that starts the download. It is set together with `pendingDownloadReport`
    // and cleared together with it.
    var pendingDownloadAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Every address-bar, home, AI and bookmark navigation is routed here. It first clears any
    // earlier block on the active tab so an old warning screen disappears. The home URL skips the
    // threat check. A flagged URL is stored on the tab, which swaps the content area for the
    // warning screen, and nothing is loaded.
    val performSafeNavigate: (String) -> Unit = { input ->
        val url = UrlHandler.toNavigationUrl(input)
        // Every navigation goes through the threat detector first
        onUpdateTab(activeTab.id) { it.copy(blockedThreatDecision = null, blockedThreatUrl = null) }
        if (url == UrlHandler.HOME_URL) {
            onHome()
        } else {
            val decision = threatDetector.checkUrl(url)
            if (decision.isThreat) {
                onUpdateTab(activeTab.id) { it.copy(blockedThreatDecision = decision, blockedThreatUrl = url) }
            } else {
                onNavigate(url)
                // If the tab has no registered WebView yet, for example when coming from home,
                // only `onNavigate` runs here. The WebView factory below then loads the tab URL
                // when it creates the view.
                memoryManager.getActiveWebView(activeTab.id)?.loadUrl(url)
            }
        }
    }

    // Route service worker requests through the ad blocker as well
    LaunchedEffect(Unit) {
        // The feature is checked before the compat controller is used. Any exception is swallowed,
        // which leaves service workers without this client. Because the effect is keyed on `Unit`,
        // the client is built with the tab that is active when the effect first runs.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) {
            try {
                ServiceWorkerControllerCompat.getInstance()
                    .setServiceWorkerClient(MomoServiceWorkerClient(adBlockManager, activeTab))
            } catch (_: Exception) {}
        }
    }

    // Reader Fullscreen state
    var isReaderFullscreen by remember { mutableStateOf(false) }
    // `customView` and its callback are filled by `TabChromeClient` when a page asks for
    // fullscreen video. Both are cleared by the back handler.
    val customViewState = remember { mutableStateOf<View?>(null) }
    var customView by customViewState
    val customViewCallbackState = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    var customViewCallback by customViewCallbackState

    // Reset fullscreen whenever we navigate away from the reader tab
    LaunchedEffect(activeTab.id) { isReaderFullscreen = false }

    // Automatically update the memory manager when the active tab changes
    LaunchedEffect(activeTab.id) {
        // Runs on every tab switch, so the memory manager always knows which tab is in front. The
        // `AndroidView` update block repeats this call on recomposition.
        memoryManager.updateActiveTab(activeTab.id)
    }

    // Proactively freeze special tabs that don't need a WebView
    LaunchedEffect(activeTab.id, activeTab.isHome, activeTab.isReader) {
        // Home and reader tabs render no WebView, so the tab is handed to `freezeTab` as soon as
        // it becomes home or reader. The effect reruns when either flag changes on the same tab.
        if (activeTab.isHome || activeTab.isReader) {
            memoryManager.freezeTab(activeTab.id)
        }
    }

    // Update protection status in memory manager when video goes full-screen
    LaunchedEffect(customView) {
        // Reruns each time `customView` changes, so the tab is marked protected while video is
        // fullscreen and unmarked when the view returns to null.
        memoryManager.setTabProtected(activeTab.id, customView != null)
    }

    // Cleanup when screen is disposed
    DisposableEffect(Unit) {
        onDispose {
            // Leaving composition reports that no tab is active.
            memoryManager.updateActiveTab(null)
        }
    }

    // The canonical WebView owned by the memory manager for the current tab.
    // Used for back-stack checks and navigation actions.
    val currentWebView = memoryManager.getActiveWebView(activeTab.id)

    // BackHandler: manage browser back manually
    val canHandleBack = when {
        // Back is intercepted for fullscreen video and for any non-home tab. On a home tab it is
        // intercepted only when another tab exists. On the last home tab the press is left to the
        // next handler or the system.
        customView != null -> true
        // A web page always handles back: history first, otherwise home
        !activeTab.isHome -> true
        else -> tabs.size > 1
    }
    // Cases are checked in the same order as `canHandleBack`. Fullscreen video closes first. Then
    // a page goes back in its history, or home if it has none. Finally a home tab is closed when
    // other tabs exist.
    BackHandler(enabled = canHandleBack) {
        when {
            customView != null -> {
                // The WebView is told the custom view was hidden before the states are cleared.
                // Clearing them removes the black fullscreen host below.
                customViewCallback?.onCustomViewHidden()
                customView = null
                customViewCallback = null
            }
            !activeTab.isHome -> {
                // `currentWebView` is read at composition time. When it is null, because the tab
                // has no WebView yet, back goes home.
                if (currentWebView?.canGoBack() == true) currentWebView.goBack() else onHome()
            }
            tabs.size > 1 -> {
                // The WebView is dropped from the memory manager, and a private tab's closure is
                // registered, before the caller removes the tab. The tabs sheet's close action
                // does the same steps.
                memoryManager.removeTab(activeTab.id)
                if (activeTab.isPrivate) MomoProfileManager.registerPrivateTabClosed()
                onCloseTab(activeTab.id)
            }
        }
    }

    // Composed after the navigation handler, so while any sheet, the menu or the find bar is open,
    // this handler receives back first. It closes all of them in one press.
    BackHandler(enabled = showTabsSheet || showPrivacySheet || showAISheet || showDownloadsSheet || showBookmarksHistorySheet || showOverflowMenu || showFindInPage) {
        showTabsSheet = false
        showPrivacySheet = false
        showAISheet = false
        showDownloadsSheet = false
        showBookmarksHistorySheet = false
        showOverflowMenu = false
        showFindInPage = false
    }

    // Used by the warning dialog's cancel button. It drops both the report and the stored action,
    // so the download never starts.
    fun cancelPendingDownload() {
        pendingDownloadReport = null
        pendingDownloadAction = null
        Toast.makeText(context, "Téléchargement annulé par sécurité", Toast.LENGTH_SHORT).show()
    }

    // In reader fullscreen the top bar is omitted, and the content also drops the scaffold
    // padding.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (!isReaderFullscreen) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // Arguments are positional, so their order must follow `MomoAddressBar`'s
                    // parameter list. The lambdas after the bookmark flag are, in order: navigate,
                    // back, forward, reload, then home, tabs, bookmark toggle, menu, privacy and
                    // AI.
                    MomoAddressBar(
                        activeTab.url,
                        activeTab.isLoading,
                        currentProgress,
                        activeTab.canGoBack,
                        activeTab.canGoForward,
                        tabs.size,
                        adBlockManager.isEnabled(),
                        vpnManager.isConnected(),
                        isCurrentBookmarked,
                        { input -> performSafeNavigate(input) },
                        {
                            // Acts on the WebView directly when one exists, then tells the caller
                            // so tab state can follow. Forward and reload below follow the same
                            // pattern.
                            memoryManager.getActiveWebView(activeTab.id)?.goBack()
                            onBack()
                        },
                        {
                            memoryManager.getActiveWebView(activeTab.id)?.goForward()
                            onForward()
                        },
                        {
                            memoryManager.getActiveWebView(activeTab.id)?.reload()
                            onReload()
                        },
                        onHome,
                        { showTabsSheet = true },
                        {
                            // The toggle does nothing on a home tab or a blank URL. A new bookmark
                            // uses the page title, or the URL when the title is blank.
                            if (!activeTab.isHome && activeTab.url.isNotBlank()) {
                                if (isCurrentBookmarked) {
                                    storageManager.removeBookmark(activeTab.url)
                                    isCurrentBookmarked = false
                                    Toast.makeText(context, "Favori retiré", Toast.LENGTH_SHORT).show()
                                } else {
                                    storageManager.addBookmark(
                                        Bookmark(activeTab.url, activeTab.title.ifBlank { activeTab.url }, "Favoris")
                                    )
                                    isCurrentBookmarked = true
                                    Toast.makeText(context, "Favori ajouté ★", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        { showOverflowMenu = true },
                        { showPrivacySheet = true },
                        { showAISheet = true }
                    )
                    // Sits in the same `Box` as the address bar, so the menu anchors to it. It
                    // opens from the menu callback and closes on dismiss.
                    DropdownMenu(
                        expanded = showOverflowMenu,
                        onDismissRequest = { showOverflowMenu = false },
                        modifier = Modifier.background(Color.White)
                    ) {
                        // The content object receives state holders so its items can open sheets,
                        // the find bar, the about dialog or toggle desktop mode. `Content()` is
                        // called with that object as the receiver.
                        with(
                            VelriRexOverflowMenuContent(
                                onNewTab, context, memoryManager, activeTab, youTubePlaybackManager, showOverflowMenuState,
                                bookmarksHistoryInitialTabState, showBookmarksHistorySheetState, showFindInPageState,
                                showDownloadsSheetState, isDesktopSiteState, showAISheetState, showPrivacySheetState, showAboutDialogState
                            )
                        ) { Content() }
                    }
                }
            }
        },
        containerColor = MomoSurface
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isReaderFullscreen) PaddingValues(0.dp) else innerPadding)
                .background(MomoSurface)
        ) {
                // Threat warning screen — shown when navigating to a blocked URL
                if (activeTab.blockedThreatDecision != null && activeTab.blockedThreatUrl != null) {
                    // While the tab carries both a decision and a URL, the warning replaces all
                    // page content, including the home screen and the reader.
                    MomoThreatWarningScreen(
                        threatDecision = activeTab.blockedThreatDecision,
                        targetUrl = activeTab.blockedThreatUrl,
                        onGoHome = {
                            // Clear pending URL then go home
                            onUpdateTab(activeTab.id) {
                                // Going home rewrites the tab as a home tab and clears both block
                                // fields before calling `onHome`.
                                it.copy(
                                    url = UrlHandler.HOME_URL,
                                    isHome = true,
                                    isReader = false,
                                    blockedThreatDecision = null,
                                    blockedThreatUrl = null
                                )
                            }
                            onHome()
                        },
                        onProceedAnyway = {
                            // User accepted risk — clear flag and proceed
                            val proceedUrl = activeTab.blockedThreatUrl
                            threatDetector.allowOverride(proceedUrl)
                            onUpdateTab(activeTab.id) {
                                // After `allowOverride` is told about the URL, the block is
                                // cleared. The URL is then loaded directly, not through
                                // `performSafeNavigate`, so it is not checked again here.
                                it.copy(
                                    blockedThreatDecision = null,
                                    blockedThreatUrl = null
                                )
                            }
                            onNavigate(proceedUrl)
                            memoryManager.getActiveWebView(activeTab.id)?.loadUrl(proceedUrl)
                        }
                    )
                } else {
                    // Branch order decides the view: home first, then a reader tab with a
                    // non-blank file path, then a web page. A reader tab whose path is null or
                    // blank falls to the web branch.
                    when {
                        // Links from the home screen pass through the same threat check as typed
                        // URLs.
                        activeTab.isHome -> MomoHomeScreen(onNavigate = { targetUrl -> performSafeNavigate(targetUrl) })
                        activeTab.isReader && !activeTab.readerFilePath.isNullOrBlank() ->
                            MomoReaderView(
                                activeTab.readerFilePath,
                                activeTab.readerFileType ?: "pdf",
                                {
                                    // Closing the reader also leaves fullscreen, so the top bar
                                    // returns on the home screen.
                                    isReaderFullscreen = false
                                    onHome()
                                },
                                { text ->
                                    // Selected reader text opens the AI sheet with it as prompt
                                    aiInitialPrompt = text
                                    // Selected reader text becomes the AI prompt and opens the
                                    // sheet.
                                    showAISheet = true
                                },
                                fullscreen = isReaderFullscreen,
                                onToggleFullscreen = { isReaderFullscreen = !isReaderFullscreen }
                            )
                        else -> key(activeTab.id) {
                            // `key` on the tab id builds a new `AndroidView` for each tab, so the
                            // factory runs on every switch. A reused WebView is detached from its
                            // old parent first, because an Android view can have only one parent.
                            AndroidView(
                                factory = { viewContext ->
                                    // Reuse the WebView kept by the memory manager, or create and register a new one
                                    val existingView = memoryManager.getActiveWebView(activeTab.id)
                                    if (existingView != null) {
                                        (existingView.parent as? ViewGroup)?.removeView(existingView)
                                        existingView
                                    } else {
                                        // A new WebView is configured in this order: profile and
                                        // cookies, settings, clients, download listener, state
                                        // restore or first load, then registration with the memory
                                        // manager.
                                        WebView(viewContext).apply {
                                            layoutParams = ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT
                                            )
                                            // The profile is applied before cookies are
                                            // configured, with the tab's private flag deciding
                                            // which profile.
                                            MomoProfileManager.configureWebViewProfile(this, activeTab.isPrivate)
                                            if (activeTab.isPrivate) {
                                                // Private tabs use the incognito cookie manager. If
                                                // it is null, no cookie setting is applied for this
                                                // view.
                                                val incognitoCm = MomoProfileManager.getIncognitoCookieManager()
                                                incognitoCm?.setAcceptCookie(true)
                                                incognitoCm?.setAcceptThirdPartyCookies(this, true)
                                            } else {
                                                // Normal tabs use the global cookie manager.
                                                // Third-party cookies are allowed per WebView, so
                                                // this view is passed in.
                                                CookieManager.getInstance().setAcceptCookie(true)
                                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                                            }
                                            // JavaScript, DOM storage and autoplay without a
                                            // gesture are on. File and content URLs are off. The
                                            // page uses a wide viewport in overview mode with
                                            // pinch zoom but no on-screen zoom buttons. Mixed
                                            // content is refused, and caching is left at the
                                            // default.
                                            settings.apply {
                                                javaScriptEnabled = true
                                                domStorageEnabled = true
                                                mediaPlaybackRequiresUserGesture = false
                                                allowFileAccess = false
                                                allowContentAccess = false
                                                useWideViewPort = true
                                                loadWithOverviewMode = true
                                                setSupportZoom(true)
                                                builtInZoomControls = true
                                                displayZoomControls = false
                                                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                                cacheMode = WebSettings.LOAD_DEFAULT
                                            }
                                            // The chrome client gets the state holders for
                                            // progress and for the fullscreen view and callback,
                                            // so it can drive the progress bar and the video host.
                                            webChromeClient = TabChromeClient(
                                                onUpdateTab, activeTab, currentProgressState, customViewState, customViewCallbackState
                                            )
                                            // The page client gets the error state holder, so its
                                            // main-frame errors show the overlay below, and
                                            // `storageManager` for its own use.
                                            webViewClient = MomoWebViewClient(
                                                threatDetector, onUpdateTab, activeTab, viewContext, adBlockManager,
                                                youTubePlaybackManager, mainFrameErrorState, storageManager
                                            )
                                            // Each download is named from its URL, disposition and
                                            // MIME type, then checked twice: the URL by the threat
                                            // detector and the file by the safety guard. It starts
                                            // at once only when both are clean; otherwise it waits
                                            // for the dialog. Any exception shows a toast with its
                                            // message.
                                            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                                                try {
                                                    val guessedFileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                                                    val threatCheck = threatDetector.checkUrl(url)
                                                    val safetyReport = MomoDownloadSafetyGuard.analyzeDownload(guessedFileName, url, mimetype)
                                                    // A non-null result from `enqueueDownload` means the
                                                    // download was queued. The referring page is the
                                                    // WebView's current URL, or the tab URL when that is
                                                    // null. Private tabs get a longer toast.
                                                    val triggerDownload: () -> Unit = {
                                                        if (MomoDownloadManager.enqueueDownload(
                                                                viewContext, url, userAgent, contentDisposition, mimetype,
                                                                this@apply.url ?: activeTab.url, activeTab.isPrivate
                                                            ) != null
                                                        ) {
                                                            val (msg, duration) = if (activeTab.isPrivate) {
                                                                "Téléchargement privé démarré (non tracé dans MOMO, mais fichier conservé dans Téléchargements Android)" to Toast.LENGTH_LONG
                                                            } else {
                                                                "Téléchargement démarré..." to Toast.LENGTH_SHORT
                                                            }
                                                            Toast.makeText(viewContext, msg, duration).show()
                                                        } else {
                                                            Toast.makeText(
                                                                viewContext,
                                                                "Action bloquée ou téléchargement impossible",
                                                                Toast.LENGTH_SHORT
                                                            ).show()
                                                        }
                                                    }
                                                    // Both checks must pass for an immediate start. A
                                                    // suspicious file from a clean URL still goes to the
                                                    // dialog.
                                                    if (!threatCheck.isThreat && !safetyReport.isSuspicious) {
                                                        triggerDownload()
                                                    } else {
                                                        // A URL flagged as a threat always escalates the report to dangerous
                                                        val augmentedReport = if (threatCheck.isThreat) {
                                                            // The detector's threat type label is used when
                                                            // present; otherwise a generic word.
                                                            val label = threatCheck.threatType?.label ?: "Menace"
                                                            // The positional copy sets the report's first three
                                                            // properties: flagged, `DANGEROUS`, and the risk
                                                            // list with the URL message prepended. For example,
                                                            // risks ["x"] become [URL message, "x"].
                                                            safetyReport.copy(
                                                                true,
                                                                MomoDownloadSafetyGuard.RiskLevel.DANGEROUS,
                                                                listOf("URL de téléchargement identifiée comme malveillante ($label)") +
                                                                    safetyReport.detectedRisks
                                                            )
                                                        } else {
                                                            safetyReport
                                                        }
                                                        // Setting the report shows the warning dialog. The
                                                        // stored action runs only if the user confirms.
                                                        pendingDownloadReport = augmentedReport
                                                        pendingDownloadAction = triggerDownload
                                                    }
                                                } catch (e: Exception) {
                                                    Toast.makeText(
                                                        viewContext,
                                                        "Erreur de téléchargement : ${e.message}",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                            // restoreState returns null when nothing could be
                                            // restored, and a throw counts as not restored. The
                                            // tab URL is loaded, when it is a web URL, unless the
                                            // restored page is already that URL (it differs when
                                            // the tab navigated while frozen, e.g. from home).
                                            val savedState = memoryManager.getSavedState(activeTab.id)
                                            var restoredUrl: String? = null
                                            if (savedState != null) {
                                                try {
                                                    restoredUrl = restoreState(savedState)?.currentItem?.url
                                                } catch (_: Exception) {}
                                            }
                                            if (restoredUrl != activeTab.url && UrlHandler.isWebUrl(activeTab.url)) {
                                                loadUrl(activeTab.url)
                                            }
                                            // Register with memory manager for lifecycle management
                                            memoryManager.registerActiveWebView(activeTab.id, this, activeTab.id)
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                                update = { memoryManager.updateActiveTab(activeTab.id) }
                            )
                            // The overlay is drawn over the WebView without removing it, so Retry
                            // can reload the same view.
                            if (mainFrameError != null) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(MomoSurface)
                                        .padding(24.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Icon(
                                            Icons.Rounded.WifiOff,
                                            contentDescription = "Erreur réseau",
                                            modifier = Modifier.size(56.dp),
                                            tint = Color(0xFFE53935)
                                        )
                                        Spacer(modifier = Modifier.height(16.dp))
                                        Text(
                                            "Page inaccessible",
                                            color = MomoInk,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Spacer(modifier = Modifier.height(8.dp))
                                        Text(
                                            mainFrameError ?: "Vérifiez votre connexion réseau et réessayez.",
                                            color = MomoMuted,
                                            fontSize = 14.sp,
                                            textAlign = TextAlign.Center
                                        )
                                        Spacer(modifier = Modifier.height(24.dp))
                                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                            // Home leaves the error in place; it is reset only
                                            // when the tab id changes or Retry is pressed.
                                            OutlinedButton(onClick = onHome) {
                                                Text("Accueil")
                                            }
                                            // Retry hides the overlay before reloading. A new
                                            // failure sets the message again through the page
                                            // client.
                                            Button(
                                                onClick = {
                                                    mainFrameError = null
                                                    memoryManager.getActiveWebView(activeTab.id)?.reload()
                                                },
                                                colors = ButtonDefaults.buttonColors(containerColor = MomoBlue)
                                            ) {
                                                Text("Réessayer")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The find bar floats at the top of the content box, over the page, instead of
                // pushing it down.
                if (showFindInPage) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter),
                        color = Color.White,
                        shadowElevation = 6.dp
                    ) {
                        // The find bar receives the query and visibility holders, and reaches the
                        // WebView through the memory manager.
                        FindBarContent(memoryManager, activeTab, findQueryState, showFindInPageState)
                    }
                }
        }
    }

    // Fullscreen video host
    if (customView != null) {
        // Composed after the scaffold, so the black host covers the whole screen, top bar
        // included, while a custom view exists.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // The factory returns the view held in state. The `!!` relies on the enclosing null
            // check.
            AndroidView(
                factory = { customView!! },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    if (showTabsSheet) {
        // Closing a tab from this sheet repeats the back-handler steps: remove its WebView,
        // register a private closure, then notify the caller. The closed tab is looked up by id,
        // so an unknown id skips only the private step.
        MomoTabsSheet(
            tabs,
            activeTab.id,
            { selectedId -> onSelectTab(selectedId) },
            { closedId ->
                val closedTab = tabs.firstOrNull { it.id == closedId }
                memoryManager.removeTab(closedId)
                if (closedTab?.isPrivate == true) {
                    MomoProfileManager.registerPrivateTabClosed()
                }
                onCloseTab(closedId)
            },
            { onNewTab(null) },
            onNewPrivateTab,
            { showTabsSheet = false }
        )
    }

    if (showPrivacySheet) {
        // The privacy sheet shares the same ad-block, VPN and YouTube managers as the WebView
        // clients, and receives the current URL.
        MomoPrivacyProtectionSheet(
            adBlockManager,
            vpnManager,
            activeTab.url,
            youTubePlaybackManager,
            { showPrivacySheet = false }
        )
    }

    if (showAISheet) {
        // A navigation from the AI sheet goes through the threat check and then closes the sheet.
        MomoAISheet(
            aiManager,
            activeTab.title,
            activeTab.url,
            aiInitialPrompt,
            { url ->
                performSafeNavigate(url)
                showAISheet = false
            },
            {
                // Dismissing also clears the prompt, so the next opening from the top bar or menu
                // starts without reader text.
                showAISheet = false
                aiInitialPrompt = null
            }
        )
    }

    if (showBookmarksHistorySheet) {
        // The sheet opens on `bookmarksHistoryInitialTab`, and its picks pass through
        // `performSafeNavigate`.
        MomoBookmarksHistorySheet(
            bookmarksHistoryInitialTab,
            storageManager,
            { url -> performSafeNavigate(url) },
            { showBookmarksHistorySheet = false }
        )
    }

    if (showDownloadsSheet) {
        // Downloaded files open in a reader tab through `onOpenReaderTab`; URLs open in a new tab.
        MomoDownloadsSheet(
            { file, type -> onOpenReaderTab(file, type) },
            { url -> onNewTab(url) },
            { showDownloadsSheet = false }
        )
    }

    if (pendingDownloadReport != null) {
        // The report is non-null inside this branch, which the `!!` relies on.
        MomoDownloadWarningDialog(
            pendingDownloadReport!!,
            {
                // The action is copied to a local before both states are cleared. The dialog then
                // goes away and the stored closure still runs once.
                val action = pendingDownloadAction
                pendingDownloadReport = null
                pendingDownloadAction = null
                action?.invoke()
            },
            {
                cancelPendingDownload()
            }
        )
    }

    if (showAboutDialog) {
        // Both the OK button and dismissing only reset the flag.
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            confirmButton = {
                TextButton(onClick = { showAboutDialog = false }) {
                    Text("OK")
                }
            },
            title = { Text("À propos de MOMO") },
            text = { Text("MOMO Browser — navigation rapide, privée et protégée.") }
        )
    }
}
