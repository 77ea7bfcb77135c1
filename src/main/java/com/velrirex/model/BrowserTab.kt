/*
 * Immutable snapshot of one tab's navigation, privacy, reader and blocked-threat state; a new
 * instance starts as a home tab at UrlHandler.HOME_URL.
 */
package com.velrirex.model

import com.velrirex.features.threats.MomoThreatDecision
import com.velrirex.network.UrlHandler
import java.util.UUID

/**
 * A construction without an id draws a fresh random UUID, while copy() carries the existing id
 * over.
 */
data class BrowserTab(
    val id: String = UUID.randomUUID().toString(),
    val url: String = UrlHandler.HOME_URL,
    val title: String = "Nouvel onglet",
    val isLoading: Boolean = false,
    val isHome: Boolean = true,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isPrivate: Boolean = false,
    val isReader: Boolean = false,
    val readerFilePath: String? = null,
    val readerFileType: String? = null,
    val blockedThreatDecision: MomoThreatDecision? = null,
    val blockedThreatUrl: String? = null
)
