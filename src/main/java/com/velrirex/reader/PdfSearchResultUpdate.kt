package com.velrirex.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Applies the result of a PDF text search to the reader's search state.
 */
internal class PdfSearchResultUpdate(
    private val res: PdfSearchResult,
    private val isScannedPdfNoTextDelegate: MutableState<Boolean>,
    private val searchMatchesDelegate: MutableState<List<MomoSearchMatch>>,
    private val totalMatchesCountDelegate: MutableIntState,
    private val currentMatchNavIndexDelegate: MutableIntState,
    private val isSearchingDelegate: MutableState<Boolean>
) {
    fun update() {
        // Without a text layer the PDF is treated as scanned, so matches and count are cleared.
        if (!res.hasText) {
            isScannedPdfNoTextDelegate.value = true
            searchMatchesDelegate.value = listOf()
            totalMatchesCountDelegate.intValue = 0
        } else {
            isScannedPdfNoTextDelegate.value = false
            totalMatchesCountDelegate.intValue = res.totalMatches
            searchMatchesDelegate.value =
                res.occurrences.map { occ ->
                    MomoSearchMatch(
                        unitIndex = occ.pageIndex,
                        label = "Page ${occ.pageNumber}",
                        snippet = occ.snippet,
                        countOnUnit = occ.countOnPage
                    )
                }
            currentMatchNavIndexDelegate.intValue = 0
        }
        // Searching ends in both branches.
        isSearchingDelegate.value = false
    }
}
