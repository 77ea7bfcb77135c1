/*
 * Pairs a list of browser tabs with the optional ID of the active one.
 */
package com.velrirex.storage

import com.velrirex.model.BrowserTab

data class SavedSession(
    val tabs: List<BrowserTab>,
    val activeTabId: String? = null
)
