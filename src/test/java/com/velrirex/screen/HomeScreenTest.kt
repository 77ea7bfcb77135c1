package com.velrirex.screen

import androidx.activity.ComponentActivity
import com.velrirex.hasText
import com.velrirex.imeAction
import com.velrirex.setContentOf
import com.velrirex.typeText
import com.velrirex.ui.MomoHomeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeScreenTest {
    @Test
    fun typedTextIsHandedToOnNavigateAndBlankIsIgnored() {
        val navigated = mutableListOf<String>()
        setContentOf(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()) {
            MomoHomeScreen(onNavigate = { navigated += it })
        }
        assertTrue(hasText("MOMO"))
        imeAction()
        typeText("example.com")
        imeAction()
        assertEquals(listOf("example.com"), navigated)
    }
}
