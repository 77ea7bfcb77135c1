package com.velrirex.memory

import android.os.Bundle

/**
 * Interface abstraite permettant de manipuler l'état et le cycle de vie du WebView d'un onglet.
 */
interface TabWebViewInstance {
    /**
     * Returns false on failure; the manager ignores this result.
     */
    fun saveState(outState: Bundle): Boolean
    fun restoreState(inState: Bundle): Boolean
    fun stopLoading()
    fun loadUrl(url: String)
    fun onPause()
    fun onResume()
    fun destroy()
    fun freeMemory()
}
