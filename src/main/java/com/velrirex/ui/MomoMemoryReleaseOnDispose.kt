package com.velrirex.ui

import androidx.compose.runtime.DisposableEffectResult

import com.velrirex.memory.MomoTabMemoryManager

/**
 * Libère la mémoire des onglets lorsque l'effet est supprimé.
 */
class MomoMemoryReleaseOnDispose(
    private val memoryManager: MomoTabMemoryManager
) : DisposableEffectResult {
    /**
     * Clears memory for all tabs, not only one.
     */
    override fun dispose() {
        memoryManager.clearAll()
    }
}
