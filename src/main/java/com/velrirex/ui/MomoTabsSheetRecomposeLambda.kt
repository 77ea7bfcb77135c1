/*
 * Holds every argument of one tabs sheet call, so invoking it later forwards those stored values,
 * unchanged, together with the composer and flags it receives, to recomposeMomoTabsSheet.
 */
package com.velrirex.ui

import androidx.compose.runtime.Composer
import com.velrirex.model.BrowserTab

// Re-runs the tabs sheet composable with the arguments captured at its last composition.
class MomoTabsSheetRecomposeLambda(
    val tabs: List<BrowserTab>,
    val activeTabId: String?,
    val onSelectTab: (String) -> Unit,
    val onCloseTab: (String) -> Unit,
    val onNewTab: () -> Unit,
    val onCloseAll: () -> Unit,
    val onDismiss: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        // The arguments are cast without checks, so the caller must pass a Composer and an Int, or
        // a ClassCastException is thrown.
        return recomposeMomoTabsSheet(
            this.tabs,
            this.activeTabId,
            this.onSelectTab,
            this.onCloseTab,
            this.onNewTab,
            this.onCloseAll,
            this.onDismiss,
            this.changed,
            this.defaults,
            composer as Composer,
            changedFlags as Int,
        )
    }
}
