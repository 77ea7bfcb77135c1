/*
 * A no-argument action that passes the captured tab's id to the close callback.
 */
package com.velrirex.ui

import com.velrirex.model.BrowserTab

internal class CloseTabAction(
    private val onCloseTab: (String) -> Unit,
    private val tab: BrowserTab,
) : () -> Unit {
    override fun invoke() {
        onCloseTab(this.tab.id)
    }
}
