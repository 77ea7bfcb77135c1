/*
 * Shows a bottom sheet with two tabs that share one search field, one revision counter and the
 * storage manager. Both lists are read from MomoStorageManager whenever the query or the revision
 * changes. Every action that writes to storage bumps the revision, so the lists are read again.
 * Opening an entry navigates first and then closes the sheet. Export and import go through the
 * system document picker, whose callbacks write or read the HTML through the content resolver and
 * report the outcome in a toast.
 */
package com.velrirex.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.storage.MomoStorageManager
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted

/**
 * Bookmarks (tab 0) and history (tab 1): search, open, delete, clear the history, and export or
 * import bookmarks as an HTML file chosen with the system file picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomoBookmarksHistorySheet(
    initialTab: Int,
    storageManager: MomoStorageManager,
    onNavigate: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Starts at initialTab and is local after that; remember has no key here, so a later
    // initialTab on the same sheet does not move the selection.
    var selectedTab by remember { mutableIntStateOf(initialTab) }
    // One query serves both tabs, so switching tab keeps the text and applies it to the other
    // list.
    var query by remember { mutableStateOf("") }
    // Bumped after every change in storage so the lists below are read again.
    var revision by remember { mutableIntStateOf(0) }
    // Both lists are searched on every query or revision change, whichever tab is shown, so
    // switching tabs needs no new read.
    val bookmarks = remember(query, revision) { storageManager.searchBookmarks(query) }
    val history = remember(query, revision) { storageManager.searchHistory(query) }

    // CreateDocument suggests the name passed to launch. A null uri means the picker returned
    // nothing, and then no toast is shown.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/html")) { uri ->
        if (uri != null) {
            val ok = try {
                // ok is true only when the stream opened and the write finished. use yields Unit,
                // which is non-null; a null stream makes the whole expression null, and any
                // exception gives false.
                context.contentResolver.openOutputStream(uri)?.use {
                    it.write(storageManager.exportBookmarksHTML().toByteArray(Charsets.UTF_8))
                } != null
            } catch (e: Exception) {
                false
            }
            Toast.makeText(context, if (ok) "Favoris exportés" else "Échec de l'export", Toast.LENGTH_SHORT).show()
        }
    }
    // OpenDocument is launched with an array of accepted MIME types and hands back the picked uri,
    // or null.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val html = try {
                // The whole file is read into memory and decoded as UTF-8; a null stream or any
                // exception leaves html null.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                null
            }
            if (html == null) {
                Toast.makeText(context, "Échec de l'import", Toast.LENGTH_SHORT).show()
            } else {
                // count is shown exactly as importBookmarksHTML returns it, so a result of 0 still
                // gives a "0 favoris importés" toast. The revision bump that follows re-reads the
                // lists.
                val count = storageManager.importBookmarksHTML(html)
                revision++
                Toast.makeText(context, "$count favoris importés", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Navigation runs before dismissal, so the URL reaches the caller before the sheet is asked to
    // close.
    val open: (String) -> Unit = { url ->
        onNavigate(url)
        onDismiss()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
        ) {
            PrimaryTabRow(selectedTabIndex = selectedTab, containerColor = Color.White, contentColor = MomoBlue) {
                Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("Favoris") })
                Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("Historique") })
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                singleLine = true,
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, tint = MomoMuted) },
                placeholder = { Text(if (selectedTab == 0) "Rechercher dans les favoris" else "Rechercher dans l'historique") }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (selectedTab == 0) {
                    TextButton(onClick = { exportLauncher.launch("favoris-momo.html") }) {
                        Text("Exporter", color = MomoBlue)
                    }
                    TextButton(onClick = { importLauncher.launch(arrayOf("text/html")) }) {
                        Text("Importer", color = MomoBlue)
                    }
                } else {
                    // Only history is cleared; the revision bump makes both lists be read again
                    // from storage.
                    TextButton(onClick = {
                        storageManager.clearHistory()
                        revision++
                    }) {
                        Text("Effacer l'historique", color = Color(0xFFE53935))
                    }
                }
            }
            // Both kinds of entry are reduced to url and title pairs, so one row layout serves
            // both tabs.
            val entries = if (selectedTab == 0) {
                bookmarks.map { it.url to it.title }
            } else {
                history.map { it.url to it.title }
            }
            // The empty message sits above the list, which is still placed but has no rows.
            if (entries.isEmpty()) {
                Text(
                    if (selectedTab == 0) "Aucun favori" else "Aucun historique",
                    color = MomoMuted,
                    modifier = Modifier.padding(vertical = 24.dp)
                )
            }
            LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                // Rows carry no key, so Compose matches them by position. A blank title falls back
                // to the URL, both on screen and in the delete button's description.
                items(entries) { (url, rawTitle) ->
                    val title = rawTitle.ifBlank { url }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { open(url) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(title, color = MomoInk, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(url, color = MomoMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The tab selected at click time picks which store loses the entry, and
                        // the entry is removed by its URL. The revision bump then re-reads both
                        // lists.
                        IconButton(onClick = {
                            if (selectedTab == 0) storageManager.removeBookmark(url) else storageManager.deleteHistoryEntry(url)
                            revision++
                        }) {
                            Icon(Icons.Rounded.Delete, contentDescription = "Supprimer $title", tint = MomoMuted)
                        }
                    }
                }
            }
        }
    }
}
