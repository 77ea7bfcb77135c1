package com.velrirex.features.adblock

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * MOMO Browser - AdBlockManager
 * Bloque les requêtes vers les hôtes publicitaires et de pistage (l'hôte listé et ses
 * sous-domaines), jamais celles vers l'hôte de la page elle-même (first-party).
 * shouldBlock est appelé hors du thread principal : l'état est volatile ou concurrent.
 */
class AdBlockManager {

    private val adHosts = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
        "googletagservices.com", "amazon-adsystem.com", "adnxs.com",
        "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "pubmatic.com", "rubiconproject.com",
        "openx.net", "adsrvr.org", "smartadserver.com", "adform.net", "media.net", "popads.net",
        "propellerads.com", "exoclick.com", "yieldmo.com", "33across.com", "sharethrough.com",
        "teads.tv", "moatads.com", "adcolony.com", "unityads.unity3d.com", "ads.yahoo.com"
    )

    private val trackerHosts = setOf(
        "google-analytics.com", "googletagmanager.com", "app-measurement.com", "scorecardresearch.com",
        "quantserve.com", "hotjar.com", "mixpanel.com", "api.segment.io", "cdn.segment.com",
        "connect.facebook.net", "analytics.twitter.com", "bat.bing.com", "clarity.ms", "chartbeat.com",
        "chartbeat.net", "nr-data.net", "amplitude.com", "branch.io", "adjust.com", "appsflyer.com",
        "krxd.net", "bluekai.com", "demdex.net", "omtrdc.net", "xiti.com", "matomo.cloud"
    )

    @Volatile
    private var adBlockEnabled = true

    @Volatile
    private var trackerProtectionEnabled = true

    /** Hôtes sur lesquels l'utilisateur a désactivé le blocage. */
    private val disabledSites = ConcurrentHashMap.newKeySet<String>()

    private val blockedCount = AtomicInteger(0)

    fun isEnabled(): Boolean = adBlockEnabled

    fun isTrackerProtectionEnabled(): Boolean = trackerProtectionEnabled

    /** Accepte une URL complète ou un simple nom d'hôte. */
    fun isSiteEnabled(url: String): Boolean = hostOf(url) !in disabledSites

    /** Inverse le blocage pour cet hôte et renvoie le nouvel état (true = blocage actif). */
    fun toggleSite(host: String): Boolean {
        val h = hostOf(host)
        return if (disabledSites.remove(h)) true else !disabledSites.add(h)
    }

    fun toggleAdBlock(enabled: Boolean): Boolean {
        adBlockEnabled = enabled
        return adBlockEnabled
    }

    fun toggleTrackerProtection(enabled: Boolean): Boolean {
        trackerProtectionEnabled = enabled
        return trackerProtectionEnabled
    }

    fun getBlockedCount(): Int = blockedCount.get()

    /** Compte chaque requête bloquée. */
    fun shouldBlock(requestUrl: String, pageUrl: String): Boolean {
        if (!adBlockEnabled) return false
        val pageHost = hostOf(pageUrl)
        if (pageHost in disabledSites) return false
        val host = hostOf(requestUrl)
        if (host.isEmpty() || isFirstParty(host, pageHost)) return false
        val listed = matches(host, adHosts) || (trackerProtectionEnabled && matches(host, trackerHosts))
        if (listed) blockedCount.incrementAndGet()
        return listed
    }

    /** Réponse vide pour une requête bloquée ; null laisse la WebView la charger. */
    fun shouldInterceptRequest(request: WebResourceRequest, pageUrl: String): WebResourceResponse? {
        if (request.isForMainFrame) return null
        return if (shouldBlock(request.url.toString(), pageUrl)) {
            WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        } else {
            null
        }
    }

    /** L'hôte listé et tous ses sous-domaines. */
    private fun matches(host: String, list: Set<String>): Boolean {
        var h = host
        while (true) {
            if (h in list) return true
            val dot = h.indexOf('.')
            if (dot < 0) return false
            h = h.substring(dot + 1)
        }
    }

    /** Même hôte que la page (sans "www."), ou sous-domaine de l'un ou de l'autre. */
    private fun isFirstParty(host: String, pageHost: String): Boolean {
        if (pageHost.isEmpty()) return false
        val page = pageHost.removePrefix("www.")
        val req = host.removePrefix("www.")
        return req == page || req.endsWith(".$page") || page.endsWith(".$req")
    }

    private fun hostOf(url: String): String {
        val host = if (url.contains("://")) Uri.parse(url).host else url.substringBefore('/').substringBefore(':')
        return host?.trim()?.lowercase() ?: ""
    }

    fun getCosmeticCss(): String = """
        ins.adsbygoogle, [id^="google_ads_"], [id^="div-gpt-ad"], [id^="taboola-"], .OUTBRAIN,
        iframe[src*="doubleclick.net"], iframe[src*="googlesyndication.com"], iframe[id^="google_ads_iframe"],
        .ad-banner, .ad-slot, .ad-container, .ad-wrapper, .adsbox, .advertisement, .publicite,
        [aria-label="Publicité"], [aria-label="Advertisement"],
        #masthead-ad, ytd-ad-slot-renderer, ytd-banner-promo-renderer, ytd-promoted-sparkles-web-renderer,
        ytd-in-feed-ad-layout-renderer, ytd-display-ad-renderer, .ytp-ad-overlay-container, .ytd-player-legacy-desktop-watch-ads-renderer
        { display: none !important; }
    """.trimIndent()

    /**
     * Sur YouTube : pendant une publicité (lecteur en ".ad-showing"), coupe le son, avance la vidéo
     * publicitaire à sa fin et clique sur « Ignorer » ; retire les bannières superposées.
     */
    fun getYouTubeAdControllerScript(): String = """
        (function() {
          if (window.__momoYouTubeAdController) return;
          window.__momoYouTubeAdController = true;
          function momoSkipAds() {
            var player = document.querySelector('.html5-video-player');
            var video = document.querySelector('video');
            if (player && video && player.classList.contains('ad-showing')) {
              video.muted = true;
              if (isFinite(video.duration) && video.duration > 0) video.currentTime = video.duration;
            }
            var skip = document.querySelector('.ytp-ad-skip-button, .ytp-ad-skip-button-modern, .ytp-skip-ad-button');
            if (skip) skip.click();
            var overlays = document.querySelectorAll('.ytp-ad-overlay-container, .ytp-ad-image-overlay');
            for (var i = 0; i < overlays.length; i++) overlays[i].remove();
          }
          new MutationObserver(momoSkipAds).observe(document.documentElement, { childList: true, subtree: true, attributes: true, attributeFilter: ['class'] });
          setInterval(momoSkipAds, 500);
          momoSkipAds();
        })();
    """.trimIndent()
}
