/*
 * Selects the captured tab by its id, then runs the dismiss callback.
 */
package com.velrirex.ui

import com.velrirex.model.BrowserTab

internal class SelectTabAction(
    private val onSelectTab: (String) -> Unit,
    private val tab: BrowserTab,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectTab(this.tab.id)
        // Runs only after onSelectTab returns normally.
        onDismiss()
    }
}
