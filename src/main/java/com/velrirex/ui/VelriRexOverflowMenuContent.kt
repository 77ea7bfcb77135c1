/*
 * Builds the entries of the browser's overflow dropdown as a Compose extension on ColumnScope, so
 * the caller must invoke Content inside a column-based menu. The caller owns every MutableState
 * passed in, and each item's click handler writes to those states to close the menu and raise a
 * flag that the caller reacts to by showing a sheet, dialog or find bar. Two items act directly on
 * the active tab's WebView, which they look up through the memory manager by the tab id. The
 * Desktop Site item swaps the user agent and reloads the page, and the YouTube-only playback item
 * toggles a mode and may inject a script.
 */
package com.velrirex.ui

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrirex.features.youtube.YouTubePlaybackManager
import com.velrirex.memory.MomoTabMemoryManager
import com.velrirex.model.BrowserTab

/**
 * The MutableState parameters are shared with the screen that hosts the menu, so writes here
 * recompose that screen; activeTab is fixed per instance, so a new active tab needs a new
 * instance.
 */
class VelriRexOverflowMenuContent(
    private val onNewTab: (String?) -> Unit,
    private val context: Context,
    private val memoryManager: MomoTabMemoryManager,
    private val activeTab: BrowserTab,
    private val youTubePlaybackManager: YouTubePlaybackManager,
    private val showOverflowMenu: MutableState<Boolean>,
    private val bookmarksHistoryInitialTab: MutableIntState,
    private val showBookmarksHistorySheet: MutableState<Boolean>,
    private val showFindInPage: MutableState<Boolean>,
    private val showDownloadsSheet: MutableState<Boolean>,
    private val isDesktopSite: MutableState<Boolean>,
    private val showAISheet: MutableState<Boolean>,
    private val showPrivacySheet: MutableState<Boolean>,
    private val showAboutDialog: MutableState<Boolean>,
) {
    /**
     * Items are emitted in a fixed order, with dividers grouping them; the playback item is the
     * only one whose presence depends on state.
     */
    @Composable
    fun ColumnScope.Content() {
        // 1. New Tab
        DropdownMenuItem(
            text = { Text("New Tab") },
            onClick = remember(onNewTab) { {
                // The menu is closed before the new tab is requested; passing null leaves the
                // choice of start page to the callback.
                showOverflowMenu.value = false
                onNewTab(null)
            } },
            leadingIcon = { Icon(Icons.Default.Add, null, Modifier.size(20.dp)) }
        )

        // 2. Bookmarks
        DropdownMenuItem(
            text = { Text("Bookmarks") },
            onClick = remember { {
                showOverflowMenu.value = false
                // One sheet serves both bookmarks and history; index 0 opens it on the bookmarks
                // page.
                bookmarksHistoryInitialTab.intValue = 0
                showBookmarksHistorySheet.value = true
            } },
            leadingIcon = { Icon(Icons.Default.Star, null, Modifier.size(20.dp)) }
        )

        // 3. History
        DropdownMenuItem(
            text = { Text("History") },
            onClick = remember { {
                showOverflowMenu.value = false
                // Index 1 opens the shared sheet on the history page.
                bookmarksHistoryInitialTab.intValue = 1
                showBookmarksHistorySheet.value = true
            } },
            leadingIcon = { Icon(Icons.Default.Schedule, null, Modifier.size(20.dp)) }
        )

        // 4. Find in Page
        DropdownMenuItem(
            text = { Text("Find in Page") },
            onClick = remember { {
                showOverflowMenu.value = false
                showFindInPage.value = true
            } },
            leadingIcon = { Icon(Icons.Default.Search, null, Modifier.size(20.dp)) }
        )

        // 5. Downloads
        DropdownMenuItem(
            text = { Text("Downloads") },
            onClick = remember { {
                showOverflowMenu.value = false
                showDownloadsSheet.value = true
            } },
            leadingIcon = { Icon(Icons.Default.Download, null, Modifier.size(20.dp)) }
        )

        // Separates navigation items from page and tool options.
        HorizontalDivider()

        // 6. Desktop Site
        DropdownMenuItem(
            text = { Text(if (isDesktopSite.value) "Desktop Site \u2713" else "Desktop Site") },
            onClick = remember(context, memoryManager, activeTab) { {
                // The flag is flipped before the WebView is touched, so the later check reads the
                // new value; for example, false becomes true and the desktop agent is applied.
                val newStatus = !isDesktopSite.value
                isDesktopSite.value = newStatus
                val desktopUA =
                    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
                // The platform default agent for this context is used to undo the desktop
                // override.
                val defaultUA = WebSettings.getDefaultUserAgent(context)
                // May be null when no WebView is held for this tab; the flag still flips and the
                // menu still closes, but no page changes.
                val targetView: WebView? = memoryManager.getActiveWebView(activeTab.id)
                targetView?.settings?.userAgentString =
                    if (isDesktopSite.value) desktopUA else defaultUA
                // A reload is needed because a changed user agent string only affects requests
                // made after it is set.
                targetView?.reload()
                showOverflowMenu.value = false
            } },
            leadingIcon = {
                Icon(
                    Icons.Default.Laptop,
                    null,
                    Modifier.size(20.dp)
                )
            },
        )

        // 7. MomoAI
        DropdownMenuItem(
            text = { Text("MomoAI") },
            onClick = remember { {
                showOverflowMenu.value = false
                showAISheet.value = true
            } },
            leadingIcon = { Icon(Icons.Default.SmartToy, null, Modifier.size(20.dp)) }
        )

        // 8. Continuous Playback (only for YouTube)
        if (youTubePlaybackManager.isYouTubeUrl(activeTab.url)) {
            DropdownMenuItem(
                text = {
                    Text(
                        if (youTubePlaybackManager.isContinuousPlaybackEnabled) "Continuous Playback: On"
                        else "Continuous Playback: Off"
                    )
                },
                onClick = remember(youTubePlaybackManager, memoryManager, activeTab) { {
                    // The next state is derived from the manager's current flag, so each click
                    // inverts it.
                    val newState = !youTubePlaybackManager.isContinuousPlaybackEnabled
                    youTubePlaybackManager.toggleContinuousPlayback(newState)

                    // If turning ON, inject the continuous playback script into the active page
                    if (newState) {
                        // The script is injected only when enabling; turning the mode off sends
                        // nothing to the page.
                        val activeWebView = memoryManager.getActiveWebView(activeTab.id)
                        activeWebView?.evaluateJavascript(
                            youTubePlaybackManager.getContinuousPlaybackScript(),
                            null
                        )
                    }

                    // Closing happens last here, after the toggle and any injection have been
                    // issued.
                    showOverflowMenu.value = false
                } },
                leadingIcon = { Icon(Icons.Default.Repeat, null, Modifier.size(20.dp)) },
            )
        }

        // 9. Privacy Dashboard
        DropdownMenuItem(
            text = { Text("Privacy Dashboard") },
            onClick = remember { {
                showOverflowMenu.value = false
                showPrivacySheet.value = true
            } },
            leadingIcon = { Icon(Icons.Default.Shield, null, Modifier.size(20.dp)) }
        )

        // Separates the tool items from the About entry.
        HorizontalDivider()

        // 10. App Info / About
        DropdownMenuItem(
            text = { Text("About Momo Browser") },
            onClick = remember { {
                showOverflowMenu.value = false
                showAboutDialog.value = true
            } },
            leadingIcon = { Icon(Icons.Default.Info, null, Modifier.size(20.dp)) }
        )
    }
}
