/*
 * Stores a parsed EPUB in shared state and pulls an out-of-range unit index back to the start.
 */
package com.velrirex.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun publishEpubBook(parsed: EpubBook, epubBook: MutableState<EpubBook?>, currentUnitIndex: MutableIntState) {
    epubBook.value = parsed
    // An index of 12 with 10 chapters resets to 0.
    if (currentUnitIndex.intValue >= parsed.chapters.size) {
        currentUnitIndex.intValue = 0
    }
}
