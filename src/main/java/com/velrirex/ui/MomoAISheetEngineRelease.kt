/*
 * Frees the speech and text-to-speech managers, speech first, when the owning Compose
 * DisposableEffect leaves composition.
 */
package com.velrirex.ui

import androidx.compose.runtime.DisposableEffectResult
import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.MomoTtsManager

class MomoAISheetEngineRelease(
    private val speechManager: MomoSpeechManager,
    private val ttsManager: MomoTtsManager,
) : DisposableEffectResult {
    override fun dispose() {
        speechManager.destroy()
        ttsManager.destroy()
    }
}
