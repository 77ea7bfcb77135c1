/*
 * Checks under Robolectric that YouTubePlaybackManager.onPageFinished evaluates its
 * continuous-playback script in the WebView only after playback is toggled on, and only for a
 * YouTube host. The last evaluated script is read from the view's shadow.
 */
package com.velrirex.screen

import android.webkit.WebView
import com.velrirex.features.youtube.YouTubePlaybackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class YouTubePageFinishedTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun scriptIsInjectedOnlyIntoYouTubePagesWhileEnabled() {
        val manager = YouTubePlaybackManager(dir.root)
        val view = WebView(RuntimeEnvironment.getApplication())
        manager.onPageFinished(view, "https://www.youtube.com/watch?v=abc")
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        manager.toggleContinuousPlayback(true)
        // The path holds youtube.com but the host is example.com, and nothing may be evaluated, so
        // the match must go by host.
        manager.onPageFinished(view, "https://example.com/youtube.com")
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        // The mobile host m.youtube.com counts too, and the evaluated text must equal
        // getContinuousPlaybackScript() exactly.
        manager.onPageFinished(view, "https://m.youtube.com/watch?v=abc")
        assertEquals(manager.getContinuousPlaybackScript(), shadowOf(view).lastEvaluatedJavascript)
    }
}
