/*
 * Tests MomoThreatDetector's URL checks, its list replacement, overrides and reset, as well as the
 * broadcast receiver that runs the built-in checks and writes a JSON report. It also tests the
 * warning screen's two actions. Each test runs on its own Robolectric application, and @Before
 * clears the detector's static instance by reflection so getInstance builds a fresh detector from
 * the assets every time. Within a test, later checks depend on earlier steps because the lists and
 * overrides are state kept in that one detector.
 */
package com.velrirex.threats

import android.content.Intent
import androidx.activity.ComponentActivity
import com.velrirex.click
import com.velrirex.features.threats.MomoThreatDecision
import com.velrirex.features.threats.MomoThreatDetector
import com.velrirex.features.threats.MomoThreatTestReceiver
import com.velrirex.features.threats.MomoThreatType
import com.velrirex.idle
import com.velrirex.setContentOf
import com.velrirex.ui.MomoThreatWarningScreen
import com.velrirex.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MomoThreatTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A domain that the default asset list holds, used both for domain hits and as the warning
     * screen's matched indicator.
     */
    private val seeded = "00000000000000000000000000000000000000000.xyz"

    @Before
    fun freshDetector() {
        // The singleton outlives a test's application; each test starts from its own one.
        MomoThreatDetector::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun receiverRunsEveryCheckAndWritesPassingResults() {
        val results = File(app.cacheDir, "momo_threat_test_results.json")
        app.sendBroadcast(Intent(MomoThreatTestReceiver.ACTION_RUN_THREAT_TESTS).setPackage(app.packageName))
        // The report is written after sendBroadcast returns, so the test waits for the file to
        // exist, with 120_000 as the limit.
        waitUntil(120_000) { results.exists() }
        val tests = JSONObject(results.readText()).getJSONArray("tests")
        // The report must hold exactly 12 entries, so adding or removing a receiver check changes
        // this count. Each entry's JSON text is its failure message.
        assertEquals(12, tests.length())
        for (i in 0 until tests.length()) {
            assertTrue(tests.getJSONObject(i).toString(), tests.getJSONObject(i).getBoolean("passed"))
        }
    }

    @Test
    fun checkUrlFlagsListedDomainsSubdomainsAndUrlsAndLetsOthersPass() {
        val detector = MomoThreatDetector.getInstance(app)
        // Seeded from the assets.
        val domainHit = detector.checkUrl("https://$seeded/login")
        assertTrue(domainHit.isThreat && domainHit.isDomainIndicator && domainHit.matchedIndicator == seeded)
        // A subdomain two labels deep and an upper-cased bare host with no scheme both still match
        // the listed domain.
        assertTrue(detector.checkUrl("http://secure.login.$seeded").isThreat)
        assertTrue(detector.checkUrl(seeded.uppercase()).isThreat)
        assertFalse(detector.checkUrl("https://example.com/page.html").isThreat)

        // A listed full URL matches in its normalized forms (case, default port, //, dot segments,
        // fragment), its own query-less form covers any query, and its siblings pass.
        assertTrue(detector.updateThreatsAtomically(emptyList(),
            listOf(Triple("https://bad.test/a/login", MomoThreatType.MALWARE, "Test"))))
        val urlHit = detector.checkUrl("HTTPS://Bad.test:443//a/./b/../login?x=1#top")
        assertTrue(urlHit.isThreat && !urlHit.isDomainIndicator && urlHit.threatType == MomoThreatType.MALWARE)
        assertFalse(detector.checkUrl("https://bad.test/a/other").isThreat)
        // A listed URL does not extend to subdomains of its host, unlike a listed domain.
        assertFalse(detector.checkUrl("https://www.bad.test/a/login").isThreat)
        assertFalse(detector.checkUrl("https://$seeded/").isThreat) // replaced, not added to

        // An override lets the URL (and its host) through until cleared.
        detector.allowOverride("https://bad.test/a/login")
        assertFalse(detector.checkUrl("https://bad.test/a/login").isThreat)
        detector.clearOverrides()
        // clearOverrides drops the override, so the same URL is flagged again.
        assertTrue(detector.checkUrl("https://bad.test/a/login").isThreat)

        // Reset brings the assets' list back.
        assertTrue(detector.resetToDefaultThreats())
        assertTrue(detector.checkUrl("https://$seeded/").isThreat)
        // After reset the URL list no longer holds bad.test, so the earlier update is gone
        // entirely.
        assertFalse(detector.checkUrl("https://bad.test/a/login").isThreat)
    }

    @Test
    fun sharedHostingIsNotWalkedUpAndOtherSchemesAreNotChecked() {
        val detector = MomoThreatDetector.getInstance(app)
        // Only these two domains are listed, and the URL list is emptied.
        detector.updateThreatsAtomically(
            listOf(Triple("github.io", MomoThreatType.PHISHING, "Test"), Triple("evil.test", MomoThreatType.PHISHING, "Test")),
            emptyList())
        assertTrue(detector.checkUrl("https://github.io/x").isThreat)
        // github.io itself is flagged, but someone.github.io passes, whereas secure.login under
        // the seeded domain was flagged by walking up.
        assertFalse(detector.checkUrl("https://someone.github.io/x").isThreat)
        // An ftp URL is not checked at all, even though its host is listed.
        assertFalse(detector.checkUrl("ftp://evil.test/x").isThreat)
        // Characters that are illegal in a URI path and a bad percent escape must not stop the
        // host from matching.
        assertTrue(detector.checkUrl("https://evil.test/a|b^c[1]%zz").isThreat)
    }

    @Test
    fun warningScreenActionsReachTheirCallbacks() {
        var home = 0
        var proceed = 0
        // A bare ComponentActivity set up by Robolectric hosts the Compose screen.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        setContentOf(activity) {
            MomoThreatWarningScreen(
                threatDecision = MomoThreatDecision(isThreat = true, threatType = MomoThreatType.PHISHING, matchedIndicator = seeded, isDomainIndicator = true),
                targetUrl = "https://$seeded/login",
                onGoHome = { home++ },
                onProceedAnyway = { proceed++ }
            )
        }
        idle()
        // Buttons are found by their visible French labels, so changing those strings breaks these
        // clicks.
        click("Quitter et aller à l'accueil")
        idle()
        assertEquals(1, home)
        click("Ignorer l'avertissement et poursuivre (Déconseillé)")
        idle()
        assertEquals(0, proceed) // only the dialog's confirmation proceeds
        // This is the confirmation dialog's button. home stays at 1, so neither of the proceed
        // clicks reached onGoHome.
        click("Oui, ouvrir le risque")
        idle()
        assertEquals(1 to 1, home to proceed)
    }
}
