package com.velrirex.memory

import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import java.util.LinkedList

/**
 * Gestionnaire des onglets et de la mémoire Android occupée par les WebViews.
 * Au-delà d'un nombre maximal de WebViews actives, les onglets les moins récemment utilisés
 * sont congelés : leur WebView est détruite et leur état de session est exporté vers un Bundle.
 */
class MomoTabMemoryManager(val maxActiveWebViews: Int = DEFAULT_MAX_ACTIVE_WEBVIEWS) {

    companion object {
        private const val TAG = "MomoTabMemoryManager"
        const val DEFAULT_MAX_ACTIVE_WEBVIEWS = 3
    }

    /**
     * lruOrder holds exactly the keys of activeWebViews, oldest first; every path that adds or
     * removes a key from one also updates the other.
     */
    private val activeWebViews = LinkedHashMap<String, TabWebViewInstance>()
    private val lruOrder = LinkedList<String>()
    private val protectedTabs = mutableSetOf<String>()
    private val tabBundles = mutableMapOf<String, Bundle>()

    // Sécurité concurrence sur les threads asynchrones
    private val lock = Any()

    fun setTabProtected(tabId: String, isProtected: Boolean) {
        synchronized(lock) {
            if (isProtected) protectedTabs.add(tabId) else protectedTabs.remove(tabId)
        }
    }

    fun isTabProtected(tabId: String): Boolean {
        synchronized(lock) { return protectedTabs.contains(tabId) }
    }

    /**
     * Récupère l'instance TabWebViewInstance d'un onglet s'il est actuellement actif en mémoire RAM.
     */
    fun getActiveTabInstance(tabId: String): TabWebViewInstance? {
        synchronized(lock) {
            val instance = activeWebViews[tabId]
            if (instance != null) {
                lruOrder.remove(tabId)
                lruOrder.addLast(tabId)
            }
            return instance
        }
    }

    /**
     * Récupère la WebView native d'un onglet.
     */
    fun getActiveWebView(tabId: String): WebView? {
        val instance = getActiveTabInstance(tabId)
        // An active instance of another TabWebViewInstance type gives null here, but it is still
        // moved to most recent.
        return (instance as? AndroidTabWebView)?.webView
    }

    /**
     * Enregistre une nouvelle instance d'onglet dans le gestionnaire LRU.
     */
    fun registerActiveTabInstance(tabId: String, instance: TabWebViewInstance, currentActiveTabId: String? = tabId) {
        // By default the tab being registered counts as the active one, so registering it never
        // freezes it.
        synchronized(lock) {
            activeWebViews[tabId] = instance
            lruOrder.remove(tabId)
            lruOrder.addLast(tabId)

            // Politique LRU : on congèle l'onglet le plus ancien non protégé (à défaut, le plus ancien)
            // tant que la limite est dépassée, sans jamais toucher à l'onglet actif.
            while (activeWebViews.size > maxActiveWebViews) {
                // Unprotected tabs go first; when only protected ones remain besides the active
                // tab, the oldest protected tab is frozen. Example: limit 3, tabs A, B and C
                // active with A protected, D registered as active: B is frozen.
                val oldestTabId = lruOrder.firstOrNull { it != currentActiveTabId && !protectedTabs.contains(it) }
                val oldestTabIdFallback = lruOrder.firstOrNull { it != currentActiveTabId }
                val toFreeze = oldestTabId ?: oldestTabIdFallback

                // Each freeze removes one entry, so the loop ends; it breaks only when the active
                // tab is the sole entry left.
                if (toFreeze != null && toFreeze != currentActiveTabId) {
                    freezeTabInternal(toFreeze)
                } else {
                    break
                }
            }
        }
    }

    /**
     * Enregistre une WebView dans le gestionnaire LRU.
     */
    fun registerActiveWebView(tabId: String, webView: WebView, currentActiveTabId: String? = tabId) {
        registerActiveTabInstance(tabId, AndroidTabWebView(webView), currentActiveTabId)
    }

    /**
     * Sauvegarde l'état courant d'un onglet actif dans un Bundle.
     */
    fun captureTabState(tabId: String) {
        synchronized(lock) {
            val instance = activeWebViews[tabId]
            if (instance != null) {
                val bundle = Bundle()
                try {
                    instance.saveState(bundle)
                    tabBundles[tabId] = bundle
                } catch (e: Exception) {
                    Log.w(TAG, "Impossible de capturer l'état de l'onglet $tabId: ${e.message}")
                }
            }
        }
    }

    /**
     * Déclenche la congélation (Freeze) d'un onglet (sauvegarde de l'état, destruction de la WebView).
     */
    fun freezeTab(tabId: String) {
        synchronized(lock) { freezeTabInternal(tabId) }
    }

    /**
     * The caller must hold lock. An unknown tabId changes nothing except removing it from
     * lruOrder.
     */
    private fun freezeTabInternal(tabId: String) {
        val instance = activeWebViews.remove(tabId)
        lruOrder.remove(tabId)
        if (instance != null) {
            // Sauvegarde de l'état fourni par la WebView
            val bundle = tabBundles[tabId] ?: Bundle()
            // A Bundle from an earlier captureTabState is reused, and it is stored even when
            // saveState returns false.
            try {
                instance.saveState(bundle)
                tabBundles[tabId] = bundle
            } catch (e: Exception) {
                Log.w(TAG, "Erreur sauvegarde état pour $tabId: ${e.message}")
            }
            // Arrêt et destruction de la WebView
            try {
                // State is saved before about:blank is loaded, so the Bundle keeps the tab's page
                // rather than the blank one.
                instance.stopLoading()
                instance.loadUrl("about:blank")
                instance.onPause()
                instance.destroy()
                Log.d(TAG, "Onglet $tabId congelé (RAM libérée, état sauvegardé dans Bundle)")
            } catch (e: Exception) {
                Log.w(TAG, "Erreur destruction WebView $tabId: ${e.message}")
            }
        }
    }

    fun getSavedState(tabId: String): Bundle? = synchronized(lock) { tabBundles[tabId] }

    fun removeTab(tabId: String) {
        synchronized(lock) {
            val instance = activeWebViews.remove(tabId)
            lruOrder.remove(tabId)
            // The saved Bundle and the protection flag are dropped too, so a reused id starts with
            // no state.
            tabBundles.remove(tabId)
            protectedTabs.remove(tabId)
            if (instance != null) {
                try {
                    instance.stopLoading()
                    instance.loadUrl("about:blank")
                    instance.onPause()
                    instance.destroy()
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Réagit au niveau de pression mémoire Android.
     */
    fun onTrimMemory(level: Int, currentActiveTabId: String?) {
        synchronized(lock) {
            // Taken together, the three tests hold for any level at or above the smallest of these
            // constants.
            if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ||
                level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                Log.i(TAG, "Alerte TrimMemory (niveau $level) : délestage des onglets d'arrière-plan")
                // Congélation immédiate de tous les onglets sauf l'onglet actif
                val tabsToFreeze = activeWebViews.keys.filter { it != currentActiveTabId }
                for (tabId in tabsToFreeze) {
                    freezeTabInternal(tabId)
                }
                // Demande de libération de la RAM native à la WebView de l'onglet actif
                if (currentActiveTabId != null) {
                    activeWebViews[currentActiveTabId]?.let {
                        try { it.freeMemory() } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    /**
     * Met à jour l'onglet actif : sa WebView reprend, les autres sont mises en pause.
     */
    fun updateActiveTab(activeTabId: String?) {
        synchronized(lock) {
            activeTabId?.let { lruOrder.remove(it) }
            if (activeTabId != null && activeWebViews.containsKey(activeTabId)) {
                lruOrder.addLast(activeTabId)
            }
            for ((id, instance) in activeWebViews) {
                try {
                    if (id == activeTabId) instance.onResume() else instance.onPause()
                } catch (_: Exception) {}
            }
        }
    }

    fun getActiveWebViewCount(): Int = synchronized(lock) { activeWebViews.size }
    /**
     * Counts every saved Bundle, including those captured for tabs that are still active.
     */
    fun getFrozenTabCount(): Int = synchronized(lock) { tabBundles.size }

    fun clearAll() {
        synchronized(lock) {
            for (instance in activeWebViews.values) {
                try {
                    instance.stopLoading()
                    instance.loadUrl("about:blank")
                    instance.onPause()
                    instance.destroy()
                } catch (_: Exception) {}
            }
            // Unlike freezing, this saves no state: all Bundles are dropped along with the
            // instances.
            activeWebViews.clear()
            lruOrder.clear()
            tabBundles.clear()
            protectedTabs.clear()
        }
    }
}
