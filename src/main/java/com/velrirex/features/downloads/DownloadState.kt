/*
 * Seven lifecycle states for a download; item records default to COMPLETED.
 */
package com.velrirex.features.downloads

enum class DownloadState {
    PENDING, RUNNING, PROGRESSING, PAUSED, COMPLETED, FAILED, CANCELLED
}
