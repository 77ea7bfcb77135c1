/*
 * Smoke test that starts MainActivity under Robolectric, lets Compose settle, and checks for the
 * title text.
 */
package com.velrirex

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndShowsTheScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // On failure, the message lists every text on screen.
        assertTrue(texts().toString(), hasText("MOMO Browser"))
    }
}
