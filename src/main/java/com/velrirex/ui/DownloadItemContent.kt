/*
 * Draws one download entry as a Compose row with a round status badge, the name, the byte counts
 * and a trailing set of actions that depends on the item's state, followed by a failure section, a
 * progress bar or a read button. The caller computes the state flags and passes them in. This code
 * never derives them from item, so each section and each priority chain below checks only the
 * flags it is given. Actions that change a download also write to the caller's shared MutableState
 * holders, resetting the filter, clearing the search and reloading the list in place. Opening a
 * reader or a source page closes the surrounding view first through onDismiss.
 */
package com.velrirex.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.downloads.MomoDownloadItem
import com.velrirex.features.downloads.MomoDownloadManager
import com.velrirex.network.UrlHandler
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Every value is a constructor val, so one instance draws one fixed state of one item. The five
 * MutableState fields are only written here, never read, and belong to the list screen that shows
 * these rows. The flags are independent, so the sections below can combine: a failed item that is
 * also flagged running would show both the failure buttons and the progress bar.
 */
class DownloadItemContent(
    private val isFailed: Boolean,
    private val isRunning: Boolean,
    private val item: MomoDownloadItem,
    private val isCompleted: Boolean,
    private val onOpenReader: (File, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val isPaused: Boolean,
    private val isOngoing: Boolean,
    private val context: Context,
    private val isPending: Boolean,
    private val dateFormat: SimpleDateFormat,
    private val selectedFilter: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val downloadItems: MutableState<List<MomoDownloadItem>>,
    private val isLoading: MutableState<Boolean>,
    private val fileToDelete: MutableState<MomoDownloadItem?>,
    private val onOpenUrl: (String) -> Unit,
) {
    /**
     * Must run inside a composition. It reads only the constructor values, so a changed item or
     * flag needs a new DownloadItemContent.
     */
    @Composable
    fun Content() {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // Badge status/type full color
                                val statusLabel = when {
                                    // Order decides the label when several flags are set: failed
                                    // wins over paused, and paused over pending. Otherwise the
                                    // extension is upper-cased and cut to four characters, so
                                    // "docx" gives "DOCX", "xhtml" gives "XHTM" and an empty
                                    // extension falls back to "DOC".
                                    isFailed -> "ÉCHEC"
                                    isPaused -> "PAUSE"
                                    isPending -> "ATT."
                                    else -> item.extension.uppercase().take(4).ifEmpty { "DOC" }
                                }
                                // The priority differs from the label: file type comes before
                                // isOngoing, and pending has no colour of its own. A pending epub
                                // therefore shows "ATT." in MomoBlue, and a pending pdf uses the
                                // same colour as a failed item.
                                val statusTextColor = when {
                                    isFailed -> Color(0xFFDC2626)
                                    isPaused -> Color(0xFFD97706)
                                    item.isPdf -> Color(0xFFDC2626)
                                    item.isEpub -> MomoBlue
                                    isOngoing -> Color(0xFF0284C7)
                                    else -> Color(0xFF475569)
                                }
                                // Background checks follow the same order as the text colours, so
                                // each text colour always lands on its matching background.
                                val statusBgColor = when {
                                    isFailed -> Color(0xFFFEE2E2)
                                    isPaused -> Color(0xFFFEF3C7)
                                    item.isPdf -> Color(0xFFFEE2E2)
                                    item.isEpub -> Color(0xFFEFF6FF)
                                    isOngoing -> Color(0xFFE0F2FE)
                                    else -> Color(0xFFF1F5F9)
                                }
                                // Only the three status words get the smaller size. Extension
                                // labels, at most four characters after take(4), use 11sp.
                                val badgeFontSize = if (isFailed || isPaused || isPending) 8.5.sp else 11.sp

                                // clip comes before background, so the fill is drawn inside the
                                // circle and not as a square.
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(statusBgColor),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(statusLabel, color = statusTextColor, fontSize = badgeFontSize, fontWeight = FontWeight.Bold)
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                // weight(1f) gives this column all the width the badge and
                                // trailing icons leave. A long name is cut to one line with an
                                // ellipsis rather than pushing the icons out of the row.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(text = item.name, color = MomoInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // Shown in every state, including completed ones, using
                                        // formatBytes for both the downloaded and the total size.
                                        Text(text = "${MomoDownloadManager.formatBytes(item.downloadedBytes)} / ${MomoDownloadManager.formatBytes(item.sizeBytes)}", color = MomoMuted, fontSize = 11.5.sp)
                                        if (isCompleted) {
                                            // The date comes from item.lastModified through the
                                            // caller's formatter and appears only for completed
                                            // items.
                                            Text(text = "• ${dateFormat.format(Date(item.lastModified))}", color = MomoMuted, fontSize = 11.sp)
                                        }
                                    }
                                    // An error reason is shown whatever the state. It takes the
                                    // paused colour only when isPaused, and the failure colour in
                                    // every other case.
                                    if (item.errorReason != null) {
                                        Text(text = item.errorReason, color = if (isPaused) Color(0xFFD97706) else Color(0xFFDC2626), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                    }
                                }
                                // This icon shows a pause symbol, but its action cancels the
                                // system download and removes the entry. It only appears when the item is
                                // ongoing and has a downloadManagerId. Afterwards the list resets
                                // to the "Tous" filter, clears the search and reloads the whole
                                // list, where the cancelled row no longer appears.
                                if (isOngoing && item.downloadManagerId != null) {
                                    // The steps run in order on the click: cancel the system
                                    // download, hide the entry, reset the filter and search, then
                                    // replace the list with a fresh getAllDownloads result before
                                    // setting isLoading to false.
                                    IconButton(onClick = {
                                        MomoDownloadManager.cancelDownload(context, item.downloadManagerId)
                                        MomoDownloadManager.hideFromList(context, item.id)
                                        selectedFilter.value = "Tous"
                                        searchQuery.value = ""
                                        downloadItems.value = MomoDownloadManager.getAllDownloads(context)
                                        isLoading.value = false
                                    }, modifier = Modifier.size(32.dp)) {
                                        Icon(Icons.Default.PauseCircle, null, tint = Color(0xFFFF9800), modifier = Modifier.size(18.dp))
                                    }
                                } else if (isFailed) {
                                    // This only drops the entry. No download is cancelled, unlike
                                    // the ongoing branch. The list refresh matches the pause
                                    // action.
                                    IconButton(onClick = {
                                        MomoDownloadManager.hideFromList(context, item.id)
                                        selectedFilter.value = "Tous"
                                        searchQuery.value = ""
                                        downloadItems.value = MomoDownloadManager.getAllDownloads(context)
                                        isLoading.value = false
                                    }, modifier = Modifier.size(30.dp)) {
                                        Icon(Icons.Default.Close, null, tint = Color.Gray, modifier = Modifier.size(15.dp))
                                    }
                                } else if (item.file != null) {
                                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                        // Opening is left entirely to openFile with the whole
                                        // item. No list state changes.
                                        IconButton(onClick = { MomoDownloadManager.openFile(context, item) }, modifier = Modifier.size(30.dp)) {
                                            Icon(Icons.Default.OpenInNew, null, tint = Color.Gray, modifier = Modifier.size(15.dp))
                                        }
                                        // Retry is offered here as well, and it refreshes the list
                                        // the same way as the other mutating actions.
                                        IconButton(onClick = {
                                            MomoDownloadManager.retryDownload(context, item)
                                            selectedFilter.value = "Tous"
                                            searchQuery.value = ""
                                            downloadItems.value = MomoDownloadManager.getAllDownloads(context)
                                            isLoading.value = false
                                        }, modifier = Modifier.size(30.dp)) {
                                            Icon(Icons.Default.Refresh, null, tint = Color.Gray, modifier = Modifier.size(15.dp))
                                        }
                                        // Nothing is deleted here. The item is only stored in
                                        // fileToDelete, and what happens next is up to the code
                                        // that watches that holder.
                                        IconButton(onClick = { fileToDelete.value = item }, modifier = Modifier.size(30.dp)) {
                                            Icon(Icons.Default.Close, null, tint = Color.Gray, modifier = Modifier.size(15.dp))
                                        }
                                    }
                                }
                            }

                            // Extra actions appear only for failed items, below the main row.
                            if (isFailed) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The retry button depends on canRetry, so a failed item may
                                    // show only the page button or nothing at all.
                                    if (item.canRetry) {
                                        Button(
                                            onClick = {
                                                MomoDownloadManager.retryDownload(context, item)
                                                selectedFilter.value = "Tous"
                                                searchQuery.value = ""
                                                downloadItems.value = MomoDownloadManager.getAllDownloads(context)
                                                isLoading.value = false
                                            },
                                            modifier = Modifier.height(32.dp),
                                            colors = ButtonDefaults.buttonColors(containerColor = MomoBlue),
                                            shape = RoundedCornerShape(8.dp),
                                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                                        ) { Text("Réessayer", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                                    }
                                    // An explicit source page wins. Otherwise the original URL is
                                    // used with its query string removed, so "a/b?x=1" becomes
                                    // "a/b". substringBefore returns the whole string when it has
                                    // no "?", and the result is null when both fields are null.
                                    val sourcePageUrl = item.sourcePageUrl ?: item.originalUrl?.substringBefore("?")
                                    // The comparison with true turns a null originalUrl into false
                                    // instead of null.
                                    val isTemporaryLinkError = item.isAuthError || item.originalUrl?.contains("***") == true
                                    // Both checks must pass: the error must count as a temporary
                                    // link error, and the page URL must be non-blank and accepted
                                    // by isWebUrl. isNullOrBlank also smart-casts sourcePageUrl to
                                    // non-null for that call.
                                    if (isTemporaryLinkError && !sourcePageUrl.isNullOrBlank() && UrlHandler.isWebUrl(sourcePageUrl)) {
                                        // The page is handed to onOpenUrl first, and only then is
                                        // the surrounding view dismissed.
                                        OutlinedButton(
                                            onClick = {
                                                onOpenUrl(sourcePageUrl)
                                                onDismiss()
                                            },
                                            modifier = Modifier.height(32.dp),
                                            shape = RoundedCornerShape(8.dp),
                                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                                        ) { Text("Ouvrir la page", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                                    }
                                }
                            }

                            // Running takes priority over the read button because of the else-if.
                            // A running item never shows "Lire", even if the other conditions
                            // hold.
                            if (isRunning) {
                                Spacer(modifier = Modifier.height(8.dp))
                                // progress is a lambda, so the fraction is read when the bar is
                                // drawn. Dividing by 100f keeps it a Float, so 45 percent gives
                                // 0.45.
                                LinearProgressIndicator(
                                    progress = { item.percent / 100f },
                                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                                    color = MomoBlue,
                                    trackColor = Color(0xFFE2E8F0)
                                )
                                Spacer(modifier = Modifier.height(2.dp))
                                // The label repeats the same percent value the bar shows, so the
                                // two always agree.
                                Text("Téléchargement en cours (${item.percent}%)", color = MomoBlue, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                            } else if (item.isDocument && item.file != null && isCompleted) {
                                // Reached only when the item is not running, is a document, has a
                                // local file and is completed.
                                Spacer(modifier = Modifier.height(8.dp))
                                // onDismiss runs before onOpenReader, so the surrounding view
                                // closes before the reader gets the file and its extension. The
                                // button uses the same colour split as the badge: the failure
                                // colour for pdf, MomoBlue for everything else.
                                Button(
                                    onClick = {
                                        onDismiss()
                                        onOpenReader(item.file, item.extension)
                                    },
                                    modifier = Modifier.fillMaxWidth().height(36.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = if (item.isPdf) Color(0xFFDC2626) else MomoBlue),
                                    shape = RoundedCornerShape(8.dp),
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                                ) { Text("Lire", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
    }
}
