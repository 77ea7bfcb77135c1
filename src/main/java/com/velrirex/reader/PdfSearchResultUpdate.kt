/*
 * Copies a finished PDF search result into the reader's Compose state, turning each page
 * occurrence into a match entry labelled by page number, and always ends by clearing the searching
 * flag.
 */
package com.velrirex.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Applies the result of a PDF text search to the reader's search state.
 */
internal class PdfSearchResultUpdate(
    private val res: PdfSearchResult,
    private val isScannedPdfNoText: MutableState<Boolean>,
    private val searchMatches: MutableState<List<MomoSearchMatch>>,
    private val totalMatchesCount: MutableIntState,
    private val currentMatchNavIndex: MutableIntState,
    private val isSearching: MutableState<Boolean>
) {
    fun update() {
        // A result without text marks the PDF as scanned, empties the matches and zeroes the
        // count, but leaves the navigation index as it was.
        if (!res.hasText) {
            isScannedPdfNoText.value = true
            searchMatches.value = listOf()
            totalMatchesCount.intValue = 0
        } else {
            isScannedPdfNoText.value = false
            totalMatchesCount.intValue = res.totalMatches
            searchMatches.value =
                res.occurrences.map { occ ->
                    MomoSearchMatch(
                        unitIndex = occ.pageIndex,
                        label = "Page ${occ.pageNumber}",
                        snippet = occ.snippet,
                        countOnUnit = occ.countOnPage
                    )
                }
            // Navigation restarts at the first entry only on this branch.
            currentMatchNavIndex.intValue = 0
        }
        isSearching.value = false
    }
}
