package com.velrirex.reader

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper for lazily loading and recycling PDF page bitmaps.
 */
internal class PdfPageLoader(
    private val renderer: MomoPdfRenderer,
    private val currentUnitIndex: MutableIntState,
    private val pdfScale: MutableFloatState,
    private val pdfPageBitmaps: MutableState<Map<Int, Bitmap>>
) {
    /**
     * Loads only the current page and its two neighbours, rendering any missing ones and recycling
     * bitmaps no longer kept.
     */
    suspend fun load() {
        val idx = currentUnitIndex.intValue
        // Neighbours are clipped to valid pages, e.g. idx 0 of 10 pages keeps pages 0 and 1.
        val targetPages = listOf(idx - 1, idx, idx + 1).filter { it in 0 until renderer.pageCount }
        // Width scales a 1080 px base, e.g. scale 1.5 renders 1620 px wide.
        val renderWidth = (1080f * pdfScale.floatValue).toInt()

        val newMap = mutableMapOf<Int, Bitmap>()
        for (pageIndex in targetPages) {
            // Re-use existing bitmap if already rendered and not recycled
            val existing = pdfPageBitmaps.value[pageIndex]
            if (existing != null && !existing.isRecycled) {
                newMap[pageIndex] = existing
            } else {
                val rendered = renderer.renderPage(pageIndex, renderWidth)
                // A failed render leaves the page out of the map.
                if (rendered != null) {
                    newMap[pageIndex] = rendered
                }
            }
        }

        // The new map is published before the dropped bitmaps are recycled, so no draw reaches a
        // recycled bitmap through the state.
        val oldMap = pdfPageBitmaps.value
        withContext(Dispatchers.Main) {
            pdfPageBitmaps.value = newMap
        }

        // Recycle bitmaps of pages that are no longer needed
        oldMap.forEach { (pIdx, bmp) ->
            if (pIdx !in targetPages && pIdx != currentUnitIndex.intValue) {
                // Recycle any page not in the new target set and not the main one
                if (!bmp.isRecycled) {
                    // Reused bitmaps are all in targetPages, so only dropped pages are recycled.
                    bmp.recycle()
                }
            }
        }
    }
}
