/*
 * Stores an opened PDF renderer in shared state and resets the unit index when it lies past the
 * last page.
 */
package com.velrirex.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun publishPdfRenderer(renderer: MomoPdfRenderer, pdfRenderer: MutableState<MomoPdfRenderer?>, currentUnitIndex: MutableIntState) {
    pdfRenderer.value = renderer
    // An index of 7 with a pageCount of 7 resets to 0.
    if (currentUnitIndex.intValue >= renderer.pageCount) {
        currentUnitIndex.intValue = 0
    }
}
