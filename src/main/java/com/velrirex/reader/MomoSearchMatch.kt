package com.velrirex.reader

/**
 * Résultat de recherche dans une unité du document.
 */
data class MomoSearchMatch(
    val unitIndex: Int,
    val label: String,
    val snippet: String,
    val countOnUnit: Int = 1
)
