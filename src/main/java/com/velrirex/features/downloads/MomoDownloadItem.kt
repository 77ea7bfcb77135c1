/*
 * Immutable snapshot of one download for display, combining file location, byte progress,
 * lifecycle state, error details and document-type flags.
 */
package com.velrirex.features.downloads

import java.io.File

/**
 * Defaults describe a finished item: state COMPLETED, zero byte counts and percent, and
 * lastModified read from the clock when the instance is built unless passed in.
 */
data class MomoDownloadItem(
    val id: String,
    val downloadManagerId: Long? = null,
    val name: String,
    val originalUrl: String? = null,
    val sourcePageUrl: String? = null,
    val file: File? = null,
    val uriString: String? = null,
    val sizeBytes: Long = 0,
    val downloadedBytes: Long = 0,
    val percent: Int = 0,
    val state: DownloadState = DownloadState.COMPLETED,
    val errorReason: String? = null,
    val isAuthError: Boolean = false,
    val canRetry: Boolean = false,
    val lastModified: Long = System.currentTimeMillis(),
    val extension: String = "",
    val isDocument: Boolean = false,
    val isPdf: Boolean = false,
    val isEpub: Boolean = false
)
