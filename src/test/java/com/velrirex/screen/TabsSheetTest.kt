/*
 * Checks that MomoTabsSheet reports tab selection, closing, and new and private tab requests
 * through its callbacks, dismissing after each except a close. It also runs the sheet through the
 * MomoTabsSheetRecomposeLambda entry point, whose form shows "Tout fermer" and no private tab
 * button. Every callback appends to events so the order can be asserted.
 */
package com.velrirex.screen

import androidx.compose.runtime.currentComposer
import com.velrirex.click
import com.velrirex.hasText
import com.velrirex.model.BrowserTab
import com.velrirex.setContentOf
import com.velrirex.ui.MomoTabsSheet
import com.velrirex.ui.MomoTabsSheetRecomposeLambda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TabsSheetTest {
    /**
     * Two tabs, the second private.
     */
    private val tabs = listOf(
        BrowserTab(id = "a", url = "https://alpha.test/", title = "Alpha", isHome = false),
        BrowserTab(id = "b", url = "https://beta.test/", title = "Beta", isHome = false, isPrivate = true),
    )
    private val events = mutableListOf<String>()
    @get:Rule val rule = SheetActivityRule()

    @Test
    fun selectCloseNewAndPrivateTabAreReported() {
        setContentOf(rule.activity) {
            MomoTabsSheet(tabs, "a", { events += "select:$it" }, { events += "close:$it" }, { events += "new" },
                { events += "private" }, { events += "dismiss" })
        }
        // This form of the sheet offers no close-all action.
        assertFalse(hasText("Tout fermer"))
        click("Fermer Alpha")
        // Closing a tab does not dismiss the sheet.
        assertEquals(listOf("close:a"), events)
        events.clear()
        click("Beta")
        click("Nouvel onglet")
        click("Nouvel onglet privé")
        // Selecting a tab, asking for a new one and asking for a private one each dismiss the
        // sheet afterwards.
        assertEquals(listOf("select:b", "dismiss", "new", "dismiss", "private", "dismiss"), events)
    }

    @Test
    fun recomposeLambdaRunsTheSheetWithCloseAllAndNoPrivateButton() {
        // The close-all callback takes the place of the private tab one.
        val lambda = MomoTabsSheetRecomposeLambda(tabs, "a", { events += "select:$it" }, { events += "close:$it" },
            { events += "new" }, { events += "all" }, { events += "dismiss" }, 0, 0)
        // The lambda is invoked with the current composer, as a composable call would be.
        setContentOf(rule.activity) { lambda(currentComposer, 0) }
        assertTrue(hasText("Alpha"))
        assertFalse(hasText("Nouvel onglet privé"))
        click("Tout fermer")
        // Close-all fires, then dismissal.
        assertEquals(listOf("all", "dismiss"), events)
    }
}
