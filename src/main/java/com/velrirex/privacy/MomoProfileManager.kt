package com.velrirex.privacy

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.UUID

object MomoProfileManager {

    private const val TAG = "MomoProfileManager"
    const val INCOGNITO_PROFILE_PREFIX = "momo_incognito_"

    /**
     * Writes happen under lock. Volatile covers the unlocked reads in getIncognitoCookieManager
     * and getCurrentSessionId.
     */
    @Volatile
    private var currentIncognitoSessionId: String? = null
    @Volatile
    private var activePrivateTabCount: Int = 0
    private val lock = Any()

    /**
     * Indique si l'API Profile de Android est supportée sur l'appareil actuel.
     */
    fun isMultiProfileSupported(): Boolean {
        return try {
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Effectue le nettoyage de sécurité des profils résiduels au démarrage.
     * Supprime tous les profils commençant par "momo_incognito_" s'il y en a.
     */
    fun performStartupCleanup() {
        // The session id is not persisted, so any prefixed profile left from a previous run is
        // orphaned. This also deletes the current session's profile, so run it before any private
        // tab is created.
        if (!isMultiProfileSupported()) return

        synchronized(lock) {
            try {
                val store = ProfileStore.getInstance()
                val profileNames = store.getAllProfileNames()
                for (name in profileNames) {
                    if (name.startsWith(INCOGNITO_PROFILE_PREFIX)) {
                        try {
                            val deleted = store.deleteProfile(name)
                            Log.i(TAG, "Suppression au démarrage du profil résiduel: $name (succès: $deleted)")
                        } catch (e: Exception) {
                            Log.w(TAG, "Impossible de supprimer le profil résiduel $name: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Erreur lors du nettoyage des profils au démarrage: ${e.message}")
            }
        }
    }

    /**
     * Crée ou retourne le profil de session privée isolé unique actif.
     * Garantit qu'une seule session incognito cohérente est utilisée tant que des onglets sont ouverts.
     */
    fun getOrCreateActiveIncognitoProfileName(): String {
        synchronized(lock) {
            if (currentIncognitoSessionId == null) {
                // 8 hex characters from a random UUID, giving names like
                // "momo_incognito_3f2a9c1b".
                val uuid = UUID.randomUUID().toString().replace("-", "").take(8)
                // The id is kept even if creation fails or MULTI_PROFILE is unsupported. Later
                // calls return the same name without retrying creation.
                currentIncognitoSessionId = uuid
                val profileName = "$INCOGNITO_PROFILE_PREFIX$uuid"
                
                if (isMultiProfileSupported()) {
                    try {
                        ProfileStore.getInstance().getOrCreateProfile(profileName)
                        Log.i(TAG, "Nouveau profil incognito créé: $profileName")
                    } catch (e: Exception) {
                        Log.e(TAG, "Erreur création profil incognito $profileName: ${e.message}")
                    }
                }
                return profileName
            }
            return "$INCOGNITO_PROFILE_PREFIX$currentIncognitoSessionId"
        }
    }

    /**
     * Configure la WebView pour utiliser un profil isolé si la navigation en mode privé est activée.
     * Ne bascule jamais le profil global ou celui d'autres WebViews existantes.
     * Retourne true si la configuration a réussi pour la navigation privée.
     */
    fun configureWebViewProfile(webView: WebView, isPrivate: Boolean): Boolean {
        if (!isPrivate) {
            return true // Navigation normale, pas de profil custom nécessaire
        }

        if (!isMultiProfileSupported()) {
            Log.e(TAG, "Tentative d'assignation privée alors que MULTI_PROFILE est indisponible")
            return false
        }

        return try {
            // The session is created lazily here, on the first private WebView, not in
            // registerPrivateTabOpened.
            val profileName = getOrCreateActiveIncognitoProfileName()
            WebViewCompat.setProfile(webView, profileName)
            Log.d(TAG, "WebView assignée avec succès au profil: $profileName")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Échec lors de l'assignation du profil privé: ${e.message}")
            false
        }
    }

    /**
     * Incrémente le compteur de tabs privés ouvertes.
     */
    fun registerPrivateTabOpened() {
        synchronized(lock) {
            activePrivateTabCount++
            Log.d(TAG, "Onglet privé ouvert. Total actifs: $activePrivateTabCount")
        }
    }

    /**
     * Décrémente le compteur de tabs privés ouvertes.
     * Si le compteur tombe à 0, effectue automatiquement la purge de la session.
     */
    fun registerPrivateTabClosed(onSessionEnded: (() -> Unit)? = null) {
        synchronized(lock) {
            // Clamped so that an unmatched close cannot drive the count negative.
            activePrivateTabCount = maxOf(activePrivateTabCount - 1, 0)
            Log.d(TAG, "Onglet privé fermé. Total restants: $activePrivateTabCount")
            if (activePrivateTabCount == 0) {
                // The purge and the callback run while holding lock. The monitor is reentrant, so
                // the nested synchronized is fine, but other threads block until the callback
                // returns.
                purgeCurrentIncognitoSession()
                onSessionEnded?.invoke()
            }
        }
    }

    /**
     * Purge immédiatement les données (Cookies, DOM Storage, Geolocation) du profil incognito actif,
     * puis le supprime.
     */
    fun purgeCurrentIncognitoSession() {
        synchronized(lock) {
            // With no session, this returns before resetting the tab count.
            val sessionId = currentIncognitoSessionId ?: return
            val profileName = "$INCOGNITO_PROFILE_PREFIX$sessionId"
            
            Log.i(TAG, "Purge de la session incognito $profileName...")
            if (isMultiProfileSupported()) {
                try {
                    val store = ProfileStore.getInstance()
                    // Récupérer le profil pour effacer les données internes avant suppression
                    val profile = store.getProfile(profileName)
                    if (profile != null) {
                        // Effacer tous les cookies de ce profil spécifique
                        profile.cookieManager.removeAllCookies(null)
                        profile.cookieManager.flush()
                        profile.webStorage.deleteAllData()
                        profile.geolocationPermissions.clearAll()
                        Log.i(TAG, "Données internes du profil $profileName purgées.")
                    }
                    
                    // Supprimer le profil
                    val deleted = store.deleteProfile(profileName)
                    Log.i(TAG, "Tentative de suppression de $profileName (succès: $deleted)")
                } catch (e: Exception) {
                    Log.w(TAG, "Suppression différée au prochain démarrage pour $profileName: ${e.message}")
                }
            }
            
            // Réinitialiser l'état interne de la session pour la prochaine ouverture
            currentIncognitoSessionId = null
            activePrivateTabCount = 0
        }
    }

    /**
     * Retourne le CookieManager du profil incognito actif (si créé).
     */
    fun getIncognitoCookieManager(): CookieManager? {
        if (!isMultiProfileSupported()) return null
        // Read without lock. Returns null before the first private WebView or after a purge.
        val sessionId = currentIncognitoSessionId ?: return null
        val profileName = "$INCOGNITO_PROFILE_PREFIX$sessionId"
        
        return try {
            val profile = ProfileStore.getInstance().getProfile(profileName)
            profile?.cookieManager
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Récupère les cookies uniquement depuis le magasin de la session privée isolée.
     * Séparation stricte vis-à-vis du CookieManager système/normal.
     */
    fun getIncognitoCookies(url: String): String? {
        val cm = getIncognitoCookieManager() ?: return null
        // Never falls back to the default CookieManager. Without an incognito session, the result
        // is null.
        return cm.getCookie(url)
    }

    /**
     * Récupère l'état de la session.
     */
    fun getActivePrivateTabCount(): Int = synchronized(lock) { activePrivateTabCount }
    /**
     * Unlocked read, so it relies on the volatile field.
     */
    fun getCurrentSessionId(): String? = currentIncognitoSessionId
}
