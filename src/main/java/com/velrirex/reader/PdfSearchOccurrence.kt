/*
 * Describes one page's search hit, with its index, displayed number, snippet and match count.
 */
package com.velrirex.reader

data class PdfSearchOccurrence(
    val pageIndex: Int,
    val pageNumber: Int,
    val snippet: String,
    val countOnPage: Int
)
