/*
 * Serves as the value a Compose DisposableEffect block returns, so dispose runs when the effect
 * leaves composition or restarts.
 */
package com.velrirex.reader

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Detaches the lifecycle observer and leaves immersive fullscreen.
internal class LifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // A null activity skips just the fullscreen reset.
        activity?.let { it.setImmersiveFullscreen(false) }
    }
}
