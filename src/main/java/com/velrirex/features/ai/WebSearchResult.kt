package com.velrirex.features.ai

// Résultat agrégé d'un cycle de recherche internet.
data class WebSearchResult(
    val citations: List<WebCitation> = emptyList(),
    val extractedContext: String = "",
    val isOffline: Boolean = false,
    val errorMessage: String? = null
)
