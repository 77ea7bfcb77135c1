package com.velrirex.reader

import java.util.UUID

/**
 * Represents a saved reader bookmark for the in-app reader.
 */
data class ReaderBookmark(
    val id: String = UUID.randomUUID().toString(),
    val position: Int,
    val title: String,
    val previewText: String,
    val createdAt: Long = System.currentTimeMillis()
)
