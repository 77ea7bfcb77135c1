/*
 * Checks AdBlockManager's decisions, counters and switches, then the two places that read them:
 * the privacy sheet, whose switches must change the manager's state, and MomoWebViewClient, which
 * injects the cosmetic CSS and the YouTube ad script when a page finishes loading. Every test
 * builds a fresh manager, so blocked counts start at zero. The sheet and client tests run under
 * Robolectric and drive them through Compose semantics or a WebView that records scripts.
 */
package com.velrirex.privacy

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.velrirex.allNodes
import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.features.threats.MomoThreatDetector
import com.velrirex.features.vpn.MomoVpnManager
import com.velrirex.features.youtube.YouTubePlaybackManager
import com.velrirex.hasText
import com.velrirex.idle
import com.velrirex.model.BrowserTab
import com.velrirex.setContentOf
import com.velrirex.storage.MomoStorageManager
import com.velrirex.ui.MomoPrivacyProtectionSheet
import com.velrirex.ui.MomoWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AdBlockTest {
    /**
     * The page URL and the two third-party request URLs share every test: the ad and tracker hosts
     * differ from the page's host, so they are candidates for blocking.
     */
    private val page = "https://www.lemonde.fr/article"
    private val ad = "https://securepubads.g.doubleclick.net/tag/js/gpt.js"
    private val tracker = "https://www.google-analytics.com/analytics.js"

    @Test
    fun listedHostsAreBlockedAndCountedButNotFirstParty() {
        val manager = AdBlockManager()
        // The ad request from the page's host is expected to be blocked, like the tracker on the
        // next line.
        assertTrue(manager.shouldBlock(ad, page))
        assertTrue(manager.shouldBlock(tracker, page))
        // A subdomain of the page's own domain counts as first party and passes.
        assertFalse(manager.shouldBlock("https://img.lemonde.fr/logo.png", page))
        // A listed host requested by a page on that same domain is first party, so it is let
        // through even though the host is listed.
        assertFalse(manager.shouldBlock("https://doubleclick.net/x", "https://www.doubleclick.net/"))
        // A host that only ends with a listed name, without a dot before it, must not match.
        assertFalse(manager.shouldBlock("https://notdoubleclick.net/x", page))
        // Only the two blocked calls count, so a request that is let through adds nothing to the
        // counter.
        assertEquals(2, manager.getBlockedCount())
    }

    @Test
    fun siteSwitchBlockingSwitchAndTrackerSwitchLetRequestsThrough() {
        val manager = AdBlockManager()
        // toggleSite returns the site's new state, so false here means blocking is now off for
        // that host.
        assertFalse(manager.toggleSite("www.lemonde.fr"))
        assertFalse(manager.isSiteEnabled(page))
        assertFalse(manager.shouldBlock(ad, page))
        // A second toggle on the same host turns it back on and returns true.
        assertTrue(manager.toggleSite("www.lemonde.fr"))
        assertFalse(manager.toggleTrackerProtection(false))
        // With tracker protection off, trackers pass, but the next line shows ads are still
        // blocked.
        assertFalse(manager.shouldBlock(tracker, page))
        assertTrue(manager.shouldBlock(ad, page))
        assertFalse(manager.toggleAdBlock(false))
        assertFalse(manager.shouldBlock(ad, page))
        // One request was blocked in this test, the ad on the earlier line; the two let-through
        // requests are not counted.
        assertEquals(1, manager.getBlockedCount())
    }

    /**
     * Picks the switch by its position among toggleable nodes in semantics order: 0 is the main
     * blocker, 1 this site, 2 tracker protection, as the test's notes say. It clicks the switch,
     * then idles so the recomposition settles before the next assertion.
     */
    private fun toggle(index: Int) {
        val switch = allNodes().filter { it.config.contains(SemanticsProperties.ToggleableState) }[index]
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun sheetSwitchesDriveTheManagerAndShowItsState() {
        val manager = AdBlockManager()
        // One blocked request up front, so the sheet should show a count of 1.
        manager.shouldBlock(ad, page)
        val context = RuntimeEnvironment.getApplication()
        // Frames only on clock advance: otherwise the sheet's animation runs frames at a frozen clock forever.
        ShadowChoreographer.setPaused(true)
        // With the choreographer paused, each frame waits for a 16 ms clock advance.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        setContentOf(activity) {
            MomoPrivacyProtectionSheet(manager, MomoVpnManager(), page, YouTubePlaybackManager(context.filesDir), {})
        }
        // The count from the earlier call and the page's host are shown once the sheet opens.
        assertTrue(hasText("1 requête(s) bloquée(s)"))
        assertTrue(hasText("www.lemonde.fr"))
        toggle(1) // ce site
        assertFalse(manager.isSiteEnabled(page))
        toggle(2) // anti-pistage
        assertFalse(manager.isTrackerProtectionEnabled())
        toggle(0) // bloqueur
        assertFalse(manager.isEnabled())
        // Turning the main blocker off shows the disabled label and hides the per-site row with
        // the host.
        assertTrue(hasText("Désactivé"))
        assertFalse(hasText("www.lemonde.fr"))
        assertTrue(hasText("Service non configuré"))
    }

    @Test
    fun cosmeticCssAndYouTubeScriptAreInjectedOnPageLoad() {
        val context = RuntimeEnvironment.getApplication()
        val manager = AdBlockManager()
        val scripts = mutableListOf<String>()
        // A WebView that records scripts instead of running them, so the test can see what the
        // client injects.
        val view = object : WebView(context) {
            override fun evaluateJavascript(script: String, resultCallback: android.webkit.ValueCallback<String>?) {
                scripts += script
            }
        }
        val client = MomoWebViewClient(
            MomoThreatDetector.getInstance(context), { _, _ -> }, BrowserTab(url = page), context, manager,
            YouTubePlaybackManager(context.filesDir), mutableStateOf(null), MomoStorageManager(context.filesDir)
        )
        // Finishing a YouTube watch page is expected to inject a style element that hides the ad
        // slot renderer, as well as the manager's YouTube ad controller script.
        client.onPageFinished(view, "https://www.youtube.com/watch?v=abc")
        assertTrue(scripts.any { it.contains("ytd-ad-slot-renderer") && it.contains("createElement('style')") })
        assertTrue(manager.getYouTubeAdControllerScript() in scripts)
        scripts.clear()
        manager.toggleAdBlock(false)
        client.onPageFinished(view, "https://www.youtube.com/watch?v=abc")
        // With ad blocking off, the same page load injects no script at all.
        assertTrue(scripts.isEmpty())
    }
}
