/*
 * Record of one download keyed by downloadId, whose url, status and error fields can be changed in
 * place; status is a plain String starting at "PENDING".
 */
package com.velrirex.features.downloads

data class TrackedDownload(
    val downloadId: Long,
    var originalUrl: String,
    val fileName: String,
    val sourcePageUrl: String? = null,
    val mimeType: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var status: String = "PENDING",
    var errorReason: String? = null,
    var isAuthError: Boolean = false,
    var canRetry: Boolean = false
)
