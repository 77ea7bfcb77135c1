/*
 * Bundles a File with its display name, size in bytes, modification time and extension.
 */
package com.velrirex.ui

import java.io.File

data class DownloadedFileItem(
    val file: File,
    val name: String,
    val sizeBytes: Long,
    val lastModified: Long,
    val extension: String
)
