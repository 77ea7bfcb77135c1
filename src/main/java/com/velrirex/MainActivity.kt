/*
 * Starts the browser: leftover private profiles are cleared, the saved tabs and active tab are
 * restored, and the browser screen receives the tab list plus callbacks that change it. Every
 * change goes through addTab, updateTab or closeTab. Each of them assigns a new immutable list to
 * Compose state, so the screen recomposes. The list and the active id are saved on each pause, and
 * memory-pressure levels go to the shared memory manager together with the active tab id.
 */
package com.velrirex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velrirex.memory.MomoTabMemoryManager
import com.velrirex.model.BrowserTab
import com.velrirex.network.UrlHandler
import com.velrirex.privacy.MomoProfileManager
import com.velrirex.storage.MomoSessionManager
import com.velrirex.ui.MomoMemoryReleaseOnDispose
import com.velrirex.ui.VelriRexScreen
import com.velrirex.ui.theme.VelriRexTheme

/** The app's start: owns the tab list, the session and the WebView memory manager, and shows the browser screen. */
class MainActivity : ComponentActivity() {
    /**
     * Built when the activity object is constructed, so the composition and onTrimMemory use the
     * same instance.
     */
    private val memoryManager = MomoTabMemoryManager()
    /**
     * Needs the activity as its context, so it can only be built in onCreate; onPause relies on
     * onCreate having run first.
     */
    private lateinit var sessionManager: MomoSessionManager
    /**
     * Only ever replaced, never changed in place, so every assignment is seen by Compose.
     */
    private var tabs by mutableStateOf(listOf<BrowserTab>())
    /**
     * Empty only until onCreate picks a tab; onCreate and closeTab make it name a tab that is in
     * the list.
     */
    private var activeTabId by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leftover incognito profiles go before any private tab exists.
        MomoProfileManager.performStartupCleanup()
        sessionManager = MomoSessionManager(this)
        val saved = sessionManager.restoreSession()
        // A first launch or an empty saved session still opens one default tab, so tabs.first() on
        // the next line cannot throw.
        tabs = saved.tabs.ifEmpty { listOf(BrowserTab()) }
        // A saved id whose tab is no longer in the list falls back to the first tab.
        activeTabId = saved.activeTabId?.takeIf { id -> tabs.any { it.id == id } } ?: tabs.first().id
        setContent {
            DisposableEffect(memoryManager) { MomoMemoryReleaseOnDispose(memoryManager) }
            VelriRexTheme {
                VelriRexScreen(
                    tabs = tabs,
                    activeTabId = activeTabId,
                    memoryManager = memoryManager,
                    onNavigate = { url -> updateTab(activeTabId) { it.copy(url = url, isHome = false, isReader = false) } },
                    onBack = {},
                    onForward = {},
                    onReload = {},
                    onHome = {
                        updateTab(activeTabId) {
                            // The title comes from a fresh BrowserTab, so the home page shows the
                            // default title while the tab keeps its id and private flag.
                            it.copy(url = UrlHandler.HOME_URL, title = BrowserTab().title, isHome = true, isReader = false, isLoading = false)
                        }
                    },
                    onNewTab = { url -> addTab(if (url == null) BrowserTab() else BrowserTab(url = url, title = url, isHome = false)) },
                    onNewPrivateTab = {
                        MomoProfileManager.registerPrivateTabOpened()
                        addTab(BrowserTab(isPrivate = true))
                    },
                    onOpenReaderTab = { file, type ->
                        addTab(
                            BrowserTab(
                                url = file.toURI().toString(), title = file.name, isHome = false,
                                isReader = true, readerFilePath = file.absolutePath, readerFileType = type
                            )
                        )
                    },
                    onSelectTab = { id -> activeTabId = id },
                    onCloseTab = ::closeTab,
                    onUpdateTab = ::updateTab
                )
            }
        }
    }

    private fun addTab(tab: BrowserTab) {
        // The new tab goes at the end of the list and becomes the active one.
        tabs = tabs + tab
        activeTabId = tab.id
    }

    private fun updateTab(id: String, change: (BrowserTab) -> BrowserTab) {
        // An unknown id changes no tab, though an equal new list is still assigned.
        tabs = tabs.map { if (it.id == id) change(it) else it }
    }

    private fun closeTab(id: String) {
        val index = tabs.indexOfFirst { it.id == id }
        if (index < 0) return
        // Closing the only tab leaves a fresh default tab, so the list is never empty.
        val remaining = tabs.filterNot { it.id == id }.ifEmpty { listOf(BrowserTab()) }
        if (id == activeTabId || remaining.none { it.id == activeTabId }) {
            // The tab that now sits at the closed tab's index takes over, or the last tab if the
            // closed one was last. For example, closing index 2 of [a, b, c] leaves [a, b];
            // minOf(2, 1) is 1, so b becomes active.
            activeTabId = remaining[minOf(index, remaining.size - 1)].id
        }
        tabs = remaining
    }

    override fun onPause() {
        super.onPause()
        // Saved on every pause, so the next onCreate restores the tabs as they were when the
        // activity last left the foreground.
        sessionManager.saveSession(tabs, activeTabId)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The manager gets the active tab id along with the level.
        memoryManager.onTrimMemory(level, activeTabId)
    }
}
