/*
 * Holds one search's matches, page count and timings; the cache flag and both durations default to
 * false and zero.
 */
package com.velrirex.reader

data class PdfSearchResult(
    val query: String,
    val totalMatches: Int,
    val occurrences: List<PdfSearchOccurrence>,
    val hasText: Boolean,
    val totalPages: Int,
    val isCacheHit: Boolean = false,
    val extractionDurationMs: Long = 0,
    val searchDurationMs: Long = 0
)
