package com.velrirex.screen

import com.velrirex.hasText
import com.velrirex.imeAction
import com.velrirex.setContentOf
import com.velrirex.typeText
import com.velrirex.ui.MomoHomeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeScreenTest {
    @get:Rule val rule = SheetActivityRule()

    @Test
    fun typedTextIsHandedToOnNavigateAndBlankIsIgnored() {
        val navigated = mutableListOf<String>()
        setContentOf(rule.activity) {
            MomoHomeScreen(onNavigate = { navigated += it })
        }
        assertTrue(hasText("MOMO"))
        imeAction()
        typeText("example.com")
        imeAction()
        assertEquals(listOf("example.com"), navigated)
    }
}
