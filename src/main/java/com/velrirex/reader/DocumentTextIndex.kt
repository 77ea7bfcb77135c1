package com.velrirex.reader

/**
 * Text of a PDF extracted page by page, with the file's timestamp and size at extraction time so
 * a changed file is seen as stale.
 */
data class DocumentTextIndex(
    val filePath: String,
    val lastModified: Long,
    val fileSize: Long,
    val hasText: Boolean,
    val totalPages: Int,
    val pages: List<IndexedPageText>,
    val extractionDurationMs: Long
)

/**
 * One page's text, as extracted and lowercased for searching.
 */
data class IndexedPageText(
    val pageIndex: Int,
    val pageNumber: Int,
    val rawText: String,
    val lowerText: String
)
