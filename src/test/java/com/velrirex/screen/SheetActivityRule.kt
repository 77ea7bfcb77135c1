package com.velrirex.screen

import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.velrirex.idle
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import kotlin.coroutines.ContinuationInterceptor

/**
 * A popup (the sheets) asks for a frame on every frame; with the choreographer running free, idle() then never
 * ends, so it is paused. A test that ended with a Compose frame asked for leaves Compose's shared dispatcher
 * waiting for a frame that Robolectric's reset dropped, so nothing recomposes any more: its frame callback is
 * run once before the test, and after it the activity is destroyed and the frames still asked for are run.
 */
class SheetActivityRule : ExternalResource() {
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    val activity: ComponentActivity get() = controller.get()

    override fun before() {
        ShadowChoreographer.setPaused(true)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (callback.get(dispatcher) as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    override fun after() {
        controller.pause().stop().destroy()
        idle()
    }
}
