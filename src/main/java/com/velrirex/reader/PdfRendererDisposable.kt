package com.velrirex.reader

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Releases the PDF renderer, its page bitmaps and the cached text search for the file.
internal class PdfRendererDisposable(
    private val filePath: String,
    private val pdfRenderer: MutableState<MomoPdfRenderer?>,
    private val pdfPageBitmaps: MutableState<Map<Int, Bitmap>>
) : DisposableEffectResult {
    override fun dispose() {
        pdfRenderer.value?.close()
        // Bitmaps already recycled elsewhere are skipped.
        pdfPageBitmaps.value.values.forEach { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        // Emptying the map stops later drawing from reaching recycled bitmaps.
        pdfPageBitmaps.value = emptyMap()
        // Search text cached for this path is dropped with the renderer.
        MomoPdfTextSearcher.invalidate(filePath)
    }
}
