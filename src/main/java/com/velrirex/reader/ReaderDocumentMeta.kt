/*
 * Identifies a document and its file; size and unit count default to zero.
 */
package com.velrirex.reader

data class ReaderDocumentMeta(
    val id: String,
    val title: String,
    val author: String = "",
    val fileType: String,
    val filePath: String,
    val fileSize: Long = 0,
    val totalUnits: Int = 0
)
