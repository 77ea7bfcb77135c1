/*
 * Starts the whole MainActivity under Robolectric and drives it through Compose semantics and
 * WebView shadows. It covers session restore, address and search entry, threat warnings, tabs and
 * private profile cleanup, the service worker ad filter, history and bookmarks, menu items,
 * YouTube continuous playback and download screening. Helpers find the WebView in the view tree,
 * type into the last editable field and reach the unlabelled menu button next to the tab counter.
 * The profile, cookie, web storage and service worker objects are shadowed by the test stubs the
 * file imports.
 */
package com.velrirex.screen

import android.app.DownloadManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velrirex.MainActivity
import com.velrirex.allNodes
import com.velrirex.click
import com.velrirex.hasText
import com.velrirex.idle
import com.velrirex.imeAction
import com.velrirex.features.downloads.MomoDownloadManager
import com.velrirex.features.youtube.YouTubePlaybackManager
import com.velrirex.model.BrowserTab
import com.velrirex.privacy.MomoProfileManager
import com.velrirex.storage.MomoSessionManager
import com.velrirex.storage.MomoStorageManager
import com.velrirex.texts
import com.velrirex.stubs.webkit.ShadowServiceWorkerControllerCompat
import com.velrirex.stubs.webkit.ShadowWebViewCompat
import com.velrirex.stubs.webkit.StubWebStorage
import com.velrirex.typeText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VelriRexScreenTest {

    /**
     * Runs the shared idle helper with 1000 after setup so startup work settles before any
     * assertion.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(1000) }

    private fun webView(controller: ActivityController<MainActivity>): WebView {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Fails the test when no WebView is in the view tree.
        return find(controller.get().window.decorView) ?: error("no WebView on screen")
    }

    /** Types into the address bar, the last editable field. */
    private fun navigate(text: String) {
        // The index of the last node that accepts SetText: with two editable fields, 2 - 1 gives
        // 1.
        val index = allNodes().count { it.config.getOrNull(SemanticsActions.SetText) != null } - 1
        typeText(text, index)
        imeAction(index)
        idle(500)
    }

    private fun clickable(node: SemanticsNode): SemanticsNode {
        var n: SemanticsNode? = node
        // Walks up from a text node to the nearest ancestor that has a click action.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n ?: error("not clickable")
    }

    /** The menu button (no label) follows the tab counter in the address bar. */
    private fun openMenu(tabCount: Int) {
        // The node whose text is the tab count, raised to its clickable ancestor.
        val counter = clickable(allNodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "$tabCount" } == true })
        val siblings = counter.parent!!.children
        // The menu button is the sibling right after the counter.
        siblings[siblings.indexOfFirst { it.id == counter.id } + 1].config[SemanticsActions.OnClick].action!!.invoke()
        idle(500)
    }

    @Test
    fun homePageAndRestoredTabs() {
        val context = RuntimeEnvironment.getApplication()
        val web = BrowserTab(url = "https://example.org/", title = "Exemple", isHome = false)
        // A saved session with the home tab and a web tab, the web tab active.
        MomoSessionManager(context).saveSession(listOf(BrowserTab(), web), web.id)
        val controller = start()
        // The active tab's URL is the one loaded at start.
        assertEquals("https://example.org/", shadowOf(webView(controller)).lastLoadedUrl)
        // The counter shows both restored tabs.
        assertTrue(hasText("2"))
        controller.pause()
        val next = start()
        // A second start, after pausing the first, still restores two tabs.
        assertTrue(texts().toString(), hasText("2"))
        next.get().finish()
        val saved = MomoSessionManager(context).restoreSession()
        // Both tabs are saved in order, and the web tab remains the active one.
        assertEquals(listOf(BrowserTab().url, web.url), saved.tabs.map { it.url })
        assertEquals(web.id, saved.activeTabId)
    }

    @Test
    fun typedAddressAndWordsLoadUrlAndSearch() {
        val controller = start()
        assertTrue(hasText("MOMO Browser"))
        navigate("example.com")
        val view = webView(controller)
        assertEquals("https://example.com", shadowOf(view).lastLoadedUrl)
        navigate("chats noirs")
        val search = shadowOf(webView(controller)).lastLoadedUrl
        // Words are sent as a search, with spaces encoded as "+".
        assertTrue(search, search.endsWith("search?q=chats+noirs"))
    }

    @Test
    fun addressTypedAfterHomeLoadsInTheRestoredTab() {
        val controller = start()
        navigate("premier.example")
        // The loaded page enters the WebView's history, which the frozen tab's state keeps.
        shadowOf(webView(controller)).pushEntryToHistory("https://premier.example")
        // Going home freezes the tab, with its history kept in its state.
        click("Accueil")
        navigate("second.example/page")
        // The address typed from home loads in the restored tab.
        assertEquals("https://second.example/page", shadowOf(webView(controller)).lastLoadedUrl)
    }

    @Test
    fun listedThreatShowsWarningAndGoesHome() {
        start()
        navigate("00000000000000000000000000000000000000000.xyz")
        // The navigation is expected to show a warning with a "Quitter" action, which returns
        // home.
        assertTrue(texts().toString(), hasText("Quitter", substring = true))
        click("Quitter", substring = true)
        assertTrue(hasText("MOMO Browser"))
    }

    @Test
    fun tabsNewSelectCloseAndPrivateProfilePurge() {
        val store = ProfileStore.getInstance()
        // A leftover incognito profile created before start must be purged at startup.
        store.getOrCreateProfile(MomoProfileManager.INCOGNITO_PROFILE_PREFIX + "ancien")
        val controller = start()
        assertFalse(store.allProfileNames.any { it.startsWith(MomoProfileManager.INCOGNITO_PROFILE_PREFIX) })
        // The counter opens the tabs sheet; each click on the count reflects the tabs open so far.
        click("1")
        click("Nouvel onglet")
        click("2")
        click("Nouvel onglet privé")
        // Exactly one private tab is active.
        assertEquals(1, MomoProfileManager.getActivePrivateTabCount())
        navigate("example.com")
        val name = ShadowWebViewCompat.profiles[webView(controller)]!!
        // The private WebView uses a profile named after the incognito prefix and the current
        // session id.
        assertEquals(MomoProfileManager.INCOGNITO_PROFILE_PREFIX + MomoProfileManager.getCurrentSessionId(), name)
        // What the private page stores, as its WebView would.
        val profile = store.getProfile(name)!!
        profile.cookieManager.setCookie("https://example.com/", "panier=1")
        val storage = profile.webStorage as StubWebStorage
        storage.data["https://example.com"] = "panier"
        assertEquals("panier=1", MomoProfileManager.getIncognitoCookies("https://example.com/"))
        // The private cookie is readable through the manager but absent from the default cookie
        // store.
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        click("3")
        val closes = allNodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d.startsWith("Fermer") } == true }
        // The last close button belongs to the private tab, the most recently opened.
        clickable(closes.last()).config[SemanticsActions.OnClick].action!!.invoke()
        idle(500)
        assertEquals(0, MomoProfileManager.getActivePrivateTabCount())
        assertTrue(texts().toString(), hasText("2"))
        // Closing the last private tab deletes its profile and clears its web storage and cookies.
        assertNull(store.getProfile(name))
        assertTrue(storage.data.isEmpty())
        assertNull(profile.cookieManager.getCookie("https://example.com/"))
    }

    @Test
    fun serviceWorkerClientThatTheScreenRegistersBlocksAds() {
        // Clears any client from an earlier test so the assertion sees the one this start
        // registers.
        ShadowServiceWorkerControllerCompat.client = null
        start()
        val client = ShadowServiceWorkerControllerCompat.client!!
        fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val ad = "https://securepubads.g.doubleclick.net/tag/js/gpt.js"
        // A listed ad requested as a sub-resource gets an empty response: the first read returns
        // -1.
        assertEquals(-1, client.shouldInterceptRequest(request(ad))!!.data.read())
        // Other requests are not intercepted; null lets them go to the network.
        assertNull(client.shouldInterceptRequest(request("https://www.lemonde.fr/sw-asset.js")))
        // The same ad URL as a main-frame request is not intercepted.
        assertNull(client.shouldInterceptRequest(request(ad, mainFrame = true)))
    }

    @Test
    fun backFinishedPageHistoryAndBookmark() {
        val controller = start()
        navigate("example.com")
        val view = webView(controller)
        shadowOf(view).setCanGoBack(true)
        // Simulates the page finishing, which is expected to add it to history.
        shadowOf(view).webViewClient.onPageFinished(view, "https://example.com/")
        idle()
        click("Retour")
        // The back button calls goBack exactly once.
        assertEquals(1, shadowOf(view).goBackInvocations)
        val storage = MomoStorageManager(controller.get())
        assertTrue(storage.getHistory().any { it.url == "https://example.com/" })
        click("Ajouter aux favoris")
        // One tab is open, so the counter reads "1".
        openMenu(1)
        click("Bookmarks")
        assertTrue(texts().toString(), hasText("https://example.com/", substring = true))
    }

    @Test
    fun findInPageAndDesktopSite() {
        val controller = start()
        navigate("example.com")
        openMenu(1)
        click("Find in Page")
        assertTrue(hasText("Find in page"))
        click("Close")
        assertFalse(hasText("Find in page"))
        openMenu(1)
        click("Desktop Site")
        // The desktop user agent contains "X11".
        assertTrue(webView(controller).settings.userAgentString.contains("X11"))
    }

    @Test
    fun continuousPlaybackInjectsItsScriptOnYouTube() {
        val controller = start()
        navigate("https://www.youtube.com/watch?v=abc")
        openMenu(1)
        // Turns continuous playback on from the menu, whose label still reads "Off".
        click("Continuous Playback: Off")
        val view = webView(controller)
        shadowOf(view).webViewClient.onPageFinished(view, "https://www.youtube.com/watch?v=abc")
        // The script last evaluated on the YouTube page is the continuous playback script.
        assertEquals(YouTubePlaybackManager(controller.get()).getContinuousPlaybackScript(), shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun pageDownloadIsEnqueuedWhenCleanAndHeldWhenSuspect() {
        val controller = start()
        val manager = controller.get().getSystemService(DownloadManager::class.java)!!
        // Robolectric numbers requests from 0, the system from 1 (the app takes ids <= 0 as none): burn id 0.
        manager.enqueue(DownloadManager.Request(Uri.parse("https://localhost/")))
        navigate("example.com")
        val listener = shadowOf(webView(controller)).downloadListener
        // A PDF download is enqueued and listed by name.
        listener.onDownloadStart("https://example.com/rapport.pdf", "UA", "attachment; filename=rapport.pdf", "application/pdf", 10)
        idle()
        val names = { MomoDownloadManager.getAllDownloads(controller.get()).map { it.name } }
        assertTrue(names().toString(), "rapport.pdf" in names())
        // A file with a double extension and a package MIME type is held for confirmation;
        // cancelling keeps it out of the list.
        listener.onDownloadStart("https://example.com/facture.pdf.apk", "UA", "attachment; filename=facture.pdf.apk", "application/vnd.android.package-archive", 10)
        idle()
        click("Annuler")
        assertFalse("facture.pdf.apk" in names())
    }
}
