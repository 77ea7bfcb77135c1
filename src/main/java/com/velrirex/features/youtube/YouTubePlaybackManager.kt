/*
 * Decides whether a URL belongs to YouTube and, when a persisted on/off setting allows, injects a
 * script into a WebView page that auto-confirms YouTube's inactivity dialog. The setting lives in
 * a small JSON file under a base directory. It is read once at construction, and every change goes
 * through toggleContinuousPlayback, which rewrites the file. onPageFinished combines the in-memory
 * flag with isYouTubeUrl, which relies on extractHost, before evaluating the script string. A
 * single lock object serializes loading, toggling and saving.
 */
package com.velrirex.features.youtube

import android.content.Context
import android.webkit.WebView
import org.json.JSONObject
import java.io.File
import java.net.URI

/**
 * Settings are tied to baseDir: two instances built on the same directory read and write the same
 * JSON file.
 */
class YouTubePlaybackManager(private val baseDir: File) {

    /**
     * Uses the app's private files directory as the base directory.
     */
    constructor(context: Context) : this(context.filesDir)

    /**
     * Starts as false and is then overwritten by loadSettings during init.
     */
    var isContinuousPlaybackEnabled = false
        /**
         * The private setter means the only public way to change the flag is
         * toggleContinuousPlayback, so each change is also written to disk.
         */
        private set

    /**
     * Fixed file name, so the setting survives restarts as long as baseDir stays the same.
     */
    private val configFile = File(baseDir, "momo-youtube-playback.json")
    /**
     * Shared monitor for load, toggle and save; saveSettings re-enters it from
     * toggleContinuousPlayback, which works because JVM monitors are reentrant.
     */
    private val lock = Any()

    /**
     * Kotlin runs initializers in declaration order, so configFile and lock must stay declared
     * above this block; otherwise loadSettings would see them as null.
     */
    init {
        loadSettings()
    }

    private fun loadSettings() {
        synchronized(lock) {
            // A missing file, as on first run, means the feature is off.
            if (!configFile.exists()) {
                isContinuousPlaybackEnabled = false
                return
            }
            try {
                // Unreadable or malformed content throws here and falls through to the catch,
                // which turns the feature off.
                val json = JSONObject(configFile.readText())
                // A file without the key, or with a non-boolean value for it, also yields false.
                isContinuousPlaybackEnabled = json.optBoolean("isContinuousPlaybackEnabled", false)
            } catch (e: Exception) {
                isContinuousPlaybackEnabled = false
            }
        }
    }

    /**
     * Returns the in-memory value, which always equals enabled; it does not show whether the write
     * to disk succeeded.
     */
    fun toggleContinuousPlayback(enabled: Boolean): Boolean {
        synchronized(lock) {
            isContinuousPlaybackEnabled = enabled
            // Saving while still holding the lock keeps a concurrent toggle from writing its value
            // between this assignment and this write.
            saveSettings()
            return isContinuousPlaybackEnabled
        }
    }

    private fun saveSettings() {
        synchronized(lock) {
            try {
                // Creates the directory if it is missing; if that fails, the write below throws
                // and the exception is swallowed.
                if (!baseDir.exists()) {
                    baseDir.mkdirs()
                }
                val json = JSONObject().apply {
                    put("isContinuousPlaybackEnabled", isContinuousPlaybackEnabled)
                    // The file gets a write timestamp, but loadSettings reads only the flag.
                    put("updatedAt", System.currentTimeMillis())
                }
                // Replaces the whole file with JSON indented by two spaces.
                configFile.writeText(json.toString(2))
            } catch (e: Exception) {
                // Silently fail on disk write error
            }
        }
    }

    /**
     * Injects the continuous playback script into a YouTube page that has finished loading, when
     * the setting is on.
     */
    fun onPageFinished(view: WebView, url: String) {
        // Nothing is injected when the feature is off or the URL's host is not a YouTube host.
        if (isContinuousPlaybackEnabled && isYouTubeUrl(url)) {
            try {
                // The script sets a window flag on its first run, so injecting it again into the
                // same page does nothing; a new page load starts a fresh window and gets the
                // script again.
                view.evaluateJavascript(getContinuousPlaybackScript(), null)
            } catch (e: Exception) {}
        }
    }

    /**
     * Accepts only http or https URLs whose host is a YouTube domain or one of its subdomains.
     */
    fun isYouTubeUrl(rawUrl: String?): Boolean {
        // Null, empty and whitespace-only input return false without parsing.
        if (rawUrl.isNullOrBlank()) {
            return false
        }
        val host = extractHost(rawUrl.trim()) ?: return false
        // The dot in the suffix checks keep look-alike hosts out. For example, "m.youtube.com"
        // matches ".youtube.com", but "notyoutube.com" neither equals "youtube.com" nor ends with
        // ".youtube.com", so it is rejected.
        return host == "youtube.com" || host.endsWith(".youtube.com") || host == "youtu.be" || host.endsWith(".youtu.be")
    }

    /**
     * Returns the lowercased host of an http or https URL, or null. It tries java.net.URI first
     * and falls back to manual string slicing only when URI throws.
     */
    private fun extractHost(url: String): String? {
        return try {
            // URI throws URISyntaxException on characters it does not allow, such as a space or
            // '|'. That sends the URL to the manual fallback below.
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase()
            // Other schemes and relative URLs give null: "javascript:..." has scheme "javascript",
            // and "youtube.com/watch" has no scheme.
            if (scheme != "http" && scheme != "https") {
                return null
            }
            // If URI parses the string but finds no server-based host, the result is null and the
            // fallback is not tried.
            uri.host?.lowercase()
        } catch (e: Exception) {
            try {
                val value = when {
                    url.startsWith("https://", ignoreCase = true) -> url.substring(8)
                    url.startsWith("http://", ignoreCase = true) -> url.substring(7)
                    else -> return null
                }
                value.substringBefore('/')
                    .substringBefore('?')
                    .substringBefore('#')
                    .substringAfter('@')
                    .substringBefore(':')
                    .takeIf(String::isNotBlank)
                    ?.lowercase()
            } catch (e2: Exception) {
                // Any failure during slicing is treated the same as an unparsable URL.
                null
            }
        }
    }

    /**
     * Obtient le script JavaScript de surveillance et de SKIP automatique du popup
     * "Êtes-vous encore là ?" / "Continuer à regarder" sur YouTube Web, Mobile Web et YouTube Music.
     */
    fun getContinuousPlaybackScript(): String {
        // The script installs itself once per window. It records user pause and play intent from
        // MediaSession actions, clicks and the space or k keys, and every 45 s it refreshes _lact
        // while a video plays. A video pause event (after 300 ms) or DOM mutations while nothing
        // plays (debounced to 350 ms) call attemptAutoResume. That function looks for a visible
        // dialog containing an inactivity keyword and no excluded keyword, then clicks the first
        // confirm button that is not a cancel button and resumes the video. It makes at most 2
        // attempts per 6000 ms window and stops after 3 consecutive attempts. That count resets
        // only when no dialog is found or the user resumes playback.
        return """
(() => {
    if (window.__momoYtContinuousPlaybackActive) {
        return;
    }
    window.__momoYtContinuousPlaybackActive = true;

    let userExplicitlyPaused = false;
    let lastAttemptTime = 0;
    let attemptBurstCount = 0;
    let totalConsecutiveAttempts = 0;
    const MAX_BURST_ATTEMPTS = 2;
    const MAX_CONSECUTIVE_ATTEMPTS = 3;
    const COOLDOWN_MS = 6000;
    const HEARTBEAT_MS = 45000;

    // Sélecteurs de conteneurs de dialogue de confirmation d'inactivité (Desktop, Mobile, Music)
    const DIALOG_SELECTORS = [
        'yt-confirm-dialog-renderer',
        'ytm-confirm-dialog-renderer',
        'ytm-you-there-renderer',
        'ytmusic-you-there-renderer',
        'tp-yt-paper-dialog',
        'ytd-popup-container ytd-modal-with-renderer'
    ];

    // Textes discriminants indiquant sans ambiguïté le message d'inactivité
    const INACTIVITY_KEYWORDS = [
        'mise en pause',
        'poursuivre la lecture',
        'vous écoutez',
        'continue watching',
        'video paused',
        'still listening',
        'pausiert',
        'weiter ansehen',
        'pausado',
        'seguir viendo'
    ];

    // Textes formellement exclus (sécurité, authentification, paiements, suppressions, âge, signalements)
    const EXCLUDED_KEYWORDS = [
        'cookie',
        'consent',
        'connexion',
        'sign in',
        'se connecter',
        'supprimer',
        'delete',
        'suppression',
        'payer',
        'abonner',
        'subscribe',
        'premium',
        'acheter',
        'achat',
        'louer',
        'location',
        'signaler',
        'report',
        'captcha',
        'robot',
        'terms',
        'conditions',
        'âge',
        'age',
        'sensible',
        'avertissement',
        'warning',
        'bloquer',
        'block',
        'partager',
        'share'
    ];

    // Sélecteurs ordonnés de boutons de confirmation
    const CONFIRM_BUTTON_SELECTORS = [
        'yt-button-renderer#confirm-button button',
        '#confirm-button button',
        '#confirm-button',
        'ytm-button-renderer[dialog-action="confirm"] button',
        'ytm-button-renderer[data-action="confirm"] button',
        '[dialog-action="confirm"] button',
        '[dialog-action="confirm"]',
        '.yt-spec-button-shape-next--filled',
        'button[aria-label*="Oui" i]',
        'button[aria-label*="Continuer" i]',
        'button[aria-label*="Yes" i]',
        'button[aria-label*="Continue" i]',
        'button.c3-material-button'
    ];

    // 1. Détection des pauses et reprises manuelles par l'utilisateur
    function initUserInteractionTracking() {
        const registerIntent = (isManualPause) => {
            userExplicitlyPaused = isManualPause;
            if (!isManualPause) {
                totalConsecutiveAttempts = 0;
            }
        };

        // Intégration MediaSession API (Commandes multimédias Android : notification, écran de verrouillage, casque/Bluetooth)
        try {
            if (navigator.mediaSession && typeof navigator.mediaSession.setActionHandler === 'function') {
                const origSetActionHandler = navigator.mediaSession.setActionHandler.bind(navigator.mediaSession);
                navigator.mediaSession.setActionHandler = function(action, handler) {
                    if (action === 'pause') {
                        return origSetActionHandler(action, function(details) {
                            registerIntent(true);
                            if (handler) return handler(details);
                        });
                    }
                    if (action === 'play') {
                        return origSetActionHandler(action, function(details) {
                            registerIntent(false);
                            if (handler) return handler(details);
                        });
                    }
                    return origSetActionHandler(action, handler);
                };
            }
        } catch (_) {}

        // Clics dans la page (UI YouTube)
        window.addEventListener('click', (e) => {
            const target = e.target;
            if (!target) return;

            // Clic sur bouton Lecture / Pause officiel
            const playPauseBtn = target.closest(
                '.ytp-play-button, button[aria-label*="Pause" i], button[aria-label*="Lecture" i], button[aria-label*="Play" i], .ytm-play-pause-button'
            );
            if (playPauseBtn) {
                const video = document.querySelector('video');
                if (video && !video.paused) {
                    registerIntent(true);
                } else {
                    registerIntent(false);
                }
                return;
            }

            // Clic direct sur le lecteur vidéo; a click on one of its controls (seek bar, volume,
            // settings, fullscreen) is neither a pause nor a play
            const playerControl = target.closest('.ytp-chrome-bottom, .ytp-chrome-top, .ytp-popup, button, [role="slider"]');
            if (target.tagName === 'VIDEO' || (target.closest('.html5-video-player, .video-stream') && !playerControl)) {
                const video = document.querySelector('video');
                if (video && !video.paused) {
                    registerIntent(true);
                } else {
                    registerIntent(false);
                }
                return;
            }

            // Clic manuel sur un bouton de dialogue
            const confirmBtn = target.closest(CONFIRM_BUTTON_SELECTORS.join(', '));
            if (confirmBtn) {
                registerIntent(false);
            }
        }, { capture: true, passive: true });

        // Raccourcis clavier (espace ou touche k)
        window.addEventListener('keydown', (e) => {
            if (e.key === ' ' || e.key === 'k' || e.key === 'K') {
                const activeTag = document.activeElement ? document.activeElement.tagName : '';
                const activeEditable = document.activeElement ? document.activeElement.isContentEditable : false;
                if (activeTag !== 'INPUT' && activeTag !== 'TEXTAREA' && !activeEditable) {
                    const video = document.querySelector('video');
                    if (video && !video.paused) {
                        registerIntent(true);
                    } else {
                        registerIntent(false);
                    }
                }
            }
        }, { capture: true, passive: true });
    }

    // 2. Barrière préventive : rafraîchissement d'activité `_lact` (expérimental / opportuniste)
    function refreshActivityTimestamp() {
        try {
            const video = document.querySelector('video');
            if (video && !video.paused && !userExplicitlyPaused) {
                window._lact = Date.now();
            }
        } catch (_) {}
    }

    // 3. Identification rigoureuse de la boîte d'inactivité
    function findInactivityDialog() {
        for (const sel of DIALOG_SELECTORS) {
            const elements = document.querySelectorAll(sel);
            for (const el of elements) {
                const rect = el.getBoundingClientRect();
                const isVisible = (rect.width > 0 && rect.height > 0) && window.getComputedStyle(el).display !== 'none';
                if (!isVisible) continue;

                const text = (el.textContent || '').trim().toLowerCase();
                if (!text) continue;

                // Rejet strict des dialogues sensibles (connexion, cookies, achat, suppression, etc.)
                const hasExcluded = EXCLUDED_KEYWORDS.some(kw => text.includes(kw));
                if (hasExcluded) continue;

                // Acceptation uniquement si un mot-clé d'inactivité est formellement détecté
                const hasInactivity = INACTIVITY_KEYWORDS.some(kw => text.includes(kw));
                if (hasInactivity) {
                    return el;
                }
            }
        }
        return null;
    }

    // Recherche sécurisée du bouton de confirmation (exclut formellement les boutons de fermeture/annulation)
    function findConfirmButton(dialog) {
        for (const sel of CONFIRM_BUTTON_SELECTORS) {
            const btns = dialog.querySelectorAll(sel);
            for (const btn of btns) {
                const btnText = (btn.textContent || '').trim().toLowerCase();
                const btnAria = ((typeof btn.getAttribute === 'function' ? btn.getAttribute('aria-label') : '') || '').toLowerCase();
                const isDismiss = btn.closest('[dialog-action="cancel"], [dialog-action="dismiss"], #dismiss-button, #cancel-button') != null;
                if (isDismiss) continue;
                if (btnText.includes('annuler') || btnText.includes('cancel') || btnText.includes('ignorer') || btnText.includes('non') || btnText === 'no') continue;
                if (btnAria.includes('annuler') || btnAria.includes('cancel') || btnAria.includes('ignorer')) continue;
                return btn;
            }
        }
        return null;
    }

    // 4. Reprise automatique sécurisée avec disjoncteur anti-boucle
    function attemptAutoResume() {
        if (userExplicitlyPaused) {
            return false;
        }

        // Disjoncteur absolu : arrêt définitif si le dialogue persiste après 3 tentatives consécutives
        if (totalConsecutiveAttempts >= MAX_CONSECUTIVE_ATTEMPTS) {
            return false;
        }

        const now = Date.now();
        if (now - lastAttemptTime < COOLDOWN_MS) {
            if (attemptBurstCount >= MAX_BURST_ATTEMPTS) {
                return false; // Évite tout emballement par rafale
            }
        } else {
            attemptBurstCount = 0;
        }

        const dialog = findInactivityDialog();
        if (!dialog) {
            totalConsecutiveAttempts = 0;
            return false;
        }

        const btn = findConfirmButton(dialog);
        if (btn) {
            lastAttemptTime = now;
            attemptBurstCount++;
            totalConsecutiveAttempts++;

            try {
                window._lact = Date.now();
                btn.click();

                const video = document.querySelector('video');
                if (video && video.paused && !userExplicitlyPaused) {
                    const playPromise = video.play();
                    if (playPromise && typeof playPromise.catch === 'function') {
                        playPromise.catch(() => {});
                    }
                }
                return true;
            } catch (_) {
                return false;
            }
        }

        return false;
    }

    initUserInteractionTracking();

    // Heartbeat lent d'inactivité (45s = 0,022 Hz)
    setInterval(refreshActivityTimestamp, HEARTBEAT_MS);

    // Écoute de l'événement natif pause
    document.addEventListener('pause', (e) => {
        if (e.target && e.target.tagName === 'VIDEO') {
            setTimeout(() => {
                attemptAutoResume();
            }, 300);
        }
    }, { capture: true, passive: true });

    // MutationObserver optimisé : inerte pendant la lecture normale
    let observerDebounce = null;
    try {
        const observer = new MutationObserver(() => {
            if (userExplicitlyPaused) return;
            // Optimisation CPU : aucune analyse DOM si une vidéo joue normalement
            const video = document.querySelector('video');
            if (video && !video.paused) return;

            if (observerDebounce) return;
            observerDebounce = setTimeout(() => {
                observerDebounce = null;
                attemptAutoResume();
            }, 350);
        });
        observer.observe(document.body || document.documentElement, {
            childList: true,
            subtree: true
        });
    } catch (_) {}

    // Contrôle initial
    attemptAutoResume();
})();
        """.trimIndent()
    }
}
