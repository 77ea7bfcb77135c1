/*
 * Immutable record of one chat turn with its role, text and any attached web citations.
 */
package com.velrirex.ui

import com.velrirex.features.ai.WebCitation
import java.util.UUID

data class AIChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val citations: List<WebCitation> = emptyList()
)
