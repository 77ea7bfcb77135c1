package com.velrirex.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads an EPUB or PDF file off the main thread and publishes the result on the main thread.
internal suspend fun loadReaderFile(
    file: File,
    fileType: String,
    errorMessage: MutableState<String>,
    epubBook: MutableState<EpubBook?>,
    currentUnitIndex: MutableIntState,
    pdfRenderer: MutableState<MomoPdfRenderer?>,
    isLoading: MutableState<Boolean>
) {
    try {
        try {
            if (!file.exists()) {
                errorMessage.value = "Fichier introuvable : ${file.name}"
                // Returning here still runs the finally block, so the loading flag is cleared even
                // for a missing file.
                return
            }

            // Either the declared type or the file extension selects EPUB; every other file is
            // opened as PDF.
            if (fileType.equals("epub", ignoreCase = true) || file.name.endsWith(".epub", ignoreCase = true)) {
                // Parsing and opening run on the caller's dispatcher; only publishing the result
                // switches to Main.
                val parsedBook = MomoEpubParser.parse(file)
                withContext(Dispatchers.Main) {
                    publishEpubBook(parsedBook, epubBook, currentUnitIndex)
                }
            } else {
                val renderer = MomoPdfRenderer(file)
                try {
                    withContext(Dispatchers.Main) {
                        publishPdfRenderer(renderer, pdfRenderer, currentUnitIndex)
                    }
                } catch (e: CancellationException) {
                    // Cancelled while switching to Main, the renderer may never be published, so
                    // it is closed here; closing it twice is harmless.
                    renderer.close()
                    throw e
                }
            }
        } catch (e: Exception) {
            // Parse or open failures become an error message instead of propagating to the caller.
            withContext(Dispatchers.Main) {
                publishLoadError(e, errorMessage)
            }
        }
    } finally {
        // The loading flag is cleared on every path, including errors.
        withContext(Dispatchers.Main) {
            publishLoadingDone(isLoading)
        }
    }
}
