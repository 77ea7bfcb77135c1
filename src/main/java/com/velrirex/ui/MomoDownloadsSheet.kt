/*
 * Shows the downloads in a bottom sheet, loading them from MomoDownloadManager on an IO thread
 * whenever the filter or the search text changes. While any listed download counts as ongoing, the
 * list is reloaded once a second. The state holders created here (filter, query, list, loading
 * flag and pending deletion) are passed whole to each DownloadItemContent row, so the rows and the
 * sheet share them. The confirmation dialog at the end appears whenever fileToDelete is non-null.
 * It deletes the file through the manager, clears the holder and reloads the list with the current
 * filter and query.
 */
package com.velrirex.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.downloads.DownloadState
import com.velrirex.features.downloads.MomoDownloadItem
import com.velrirex.features.downloads.MomoDownloadManager
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoSurface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Filtres proposés par MomoDownloadManager.getAllDownloads
private val DOWNLOAD_FILTERS = listOf("Tous", "PDF", "EPUB", "Documents", "Échoués", "En cours")

/**
 * Paused and pending downloads count as ongoing, as well as running and progressing ones, so any
 * of the four keeps the one-second polling alive.
 */
private fun MomoDownloadItem.isOngoing() =
    state == DownloadState.RUNNING || state == DownloadState.PROGRESSING ||
        state == DownloadState.PAUSED || state == DownloadState.PENDING

/**
 * Downloads sheet: search field, category filters and one DownloadItemContent row per download.
 * While a download is in progress the list is reloaded every second to show its progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomoDownloadsSheet(
    onOpenReader: (File, String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembered once per sheet and handed to every row; it formats day, month, year and 24-hour
    // time in the French locale.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE) }
    // Starts on "Tous", which has to match an entry of DOWNLOAD_FILTERS exactly for that chip to
    // show as selected.
    val selectedFilter = remember { mutableStateOf("Tous") }
    val searchQuery = remember { mutableStateOf("") }
    val downloadItems = remember { mutableStateOf(emptyList<MomoDownloadItem>()) }
    // True only until the first load ends. Later reloads leave the current list on screen instead
    // of showing the loading text again.
    val isLoading = remember { mutableStateOf(true) }
    val fileToDelete = remember { mutableStateOf<MomoDownloadItem?>(null) }

    // Derived on each recomposition from the last loaded list. As an effect key it restarts the
    // loop when a reload done outside the loop brings in an ongoing item, such as the reload after
    // a deletion. It also restarts the loop when the last ongoing item finishes.
    val hasOngoing = downloadItems.value.any { it.isOngoing() }
    // A change of filter, query or hasOngoing cancels the running loop and starts a new one, which
    // loads at once.
    LaunchedEffect(selectedFilter.value, searchQuery.value, hasOngoing) {
        // Each pass loads, then stops if nothing is ongoing; otherwise it waits one second and
        // loads again. Example: a single download left at PAUSED keeps a reload every second until
        // its state leaves the four ongoing states.
        while (true) {
            val filter = selectedFilter.value
            val query = searchQuery.value
            // The query runs on Dispatchers.IO, and the result is assigned back on the effect's
            // own context.
            downloadItems.value = withContext(Dispatchers.IO) {
                MomoDownloadManager.getAllDownloads(context, filter, query)
            }
            isLoading.value = false
            if (downloadItems.value.none { it.isOngoing() }) break
            delay(1000)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color.White
    ) {
        // Takes 90% of the available height. The list area below is weighted to fill the rest and
        // scrolls instead of making the sheet taller.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .padding(horizontal = 16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Téléchargements", color = MomoInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Fermer", tint = MomoMuted)
                }
            }
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Rechercher un fichier", fontSize = 13.sp) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = MomoMuted) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                DOWNLOAD_FILTERS.forEach { filter ->
                    FilterChip(
                        selected = selectedFilter.value == filter,
                        onClick = { selectedFilter.value = filter },
                        label = { Text(filter, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MomoBlue,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Order matters: the loading text shows until the first load ends, and only after that
            // can an empty list show "Aucun téléchargement".
            when {
                isLoading.value -> Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("Chargement…", color = MomoMuted, fontSize = 14.sp)
                }
                downloadItems.value.isEmpty() -> Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("Aucun téléchargement", color = MomoMuted, fontSize = 14.sp)
                }
                else -> Column(
                    modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // key(item.id) ties each row's composition to its download. When polling or a
                    // filter change reorders the list, a row's remembered state follows its item
                    // rather than its position.
                    downloadItems.value.forEach { item -> key(item.id) {
                        Surface(shape = RoundedCornerShape(12.dp), color = MomoSurface, modifier = Modifier.fillMaxWidth()) {
                            // A new DownloadItemContent is built on each recomposition with the
                            // item's state already mapped to flags, and its Content() draws the
                            // row. isRunning covers only RUNNING and PROGRESSING, whereas
                            // isOngoing also covers PAUSED and PENDING.
                            DownloadItemContent(
                                isFailed = item.state == DownloadState.FAILED,
                                isRunning = item.state == DownloadState.RUNNING || item.state == DownloadState.PROGRESSING,
                                item = item,
                                isCompleted = item.state == DownloadState.COMPLETED,
                                onOpenReader = onOpenReader,
                                onDismiss = onDismiss,
                                isPaused = item.state == DownloadState.PAUSED,
                                isOngoing = item.isOngoing(),
                                context = context,
                                isPending = item.state == DownloadState.PENDING,
                                dateFormat = dateFormat,
                                selectedFilter = selectedFilter,
                                searchQuery = searchQuery,
                                downloadItems = downloadItems,
                                isLoading = isLoading,
                                fileToDelete = fileToDelete,
                                onOpenUrl = onOpenUrl
                            ).Content()
                        }
                    } }
                }
            }
        }
    }

    // Confirmation demandée avant de supprimer un fichier depuis sa ligne
    fileToDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { fileToDelete.value = null },
            title = { Text("Supprimer le fichier ?") },
            text = { Text("« ${item.name} » sera supprimé de l'appareil.") },
            confirmButton = {
                TextButton(onClick = {
                    MomoDownloadManager.deleteDownloadedFile(context, item)
                    fileToDelete.value = null
                    downloadItems.value = MomoDownloadManager.getAllDownloads(context, selectedFilter.value, searchQuery.value)
                }) { Text("Supprimer", color = Color(0xFFDC2626)) }
            },
            dismissButton = {
                TextButton(onClick = { fileToDelete.value = null }) { Text("Annuler") }
            }
        )
    }
}
