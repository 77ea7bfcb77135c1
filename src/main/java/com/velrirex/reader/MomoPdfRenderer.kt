package com.velrirex.reader

import android.graphics.Bitmap
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File

/**
 * Renders the pages of a PDF file to bitmaps with PDFBox. PDFBoxResourceLoader must be
 * initialised first (MomoPdfTextSearcher.ensureInitialized).
 */
class MomoPdfRenderer(file: File) {
    private val document: PDDocument = PDDocument.load(file)
    private val renderer = PDFRenderer(document)

    val pageCount: Int = document.numberOfPages

    /**
     * Renders a page scaled to the given width in pixels; null if it cannot be rendered. One page
     * is rendered at a time, since the document is not thread-safe.
     */
    @Synchronized
    fun renderPage(index: Int, width: Int): Bitmap? {
        return try {
            val page = document.getPage(index)
            val box = page.cropBox
            // A page turned by 90 or 270 degrees shows its height across.
            val pageWidth = if (page.rotation % 180 == 0) box.width else box.height
            renderer.renderImage(index, width / pageWidth, ImageType.RGB)
        } catch (e: Exception) {
            null
        }
    }

    @Synchronized
    fun close() {
        document.close()
    }
}
