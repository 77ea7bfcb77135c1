package com.velrirex.reader

/**
 * An EPUB book as the reader shows it: its chapters in reading (spine) order.
 */
data class EpubBook(
    val chapters: List<EpubChapter>
)

/**
 * One chapter: its 0-based place in the spine, its title (blank if none is known), its text for
 * searching and the inner HTML of its body for display.
 */
data class EpubChapter(
    val index: Int,
    val title: String,
    val plainText: String,
    val content: String
)
