/*
 * Draws the reader's top bar as one row: a close button, a format badge with the document title,
 * and icon buttons for the reader's other actions. Most buttons only set caller-owned MutableState
 * flags to true, and this composable never sets them back to false. The bookmark button writes
 * through the preferences object and then reloads the bookmark list from it. Whether an EPUB book
 * or a PDF renderer is loaded decides the badge, the page-text button and the print entry. Small
 * private composables draw each icon tinted with the current theme's text color.
 */
package com.velrirex.reader

import android.content.Context
import android.content.Intent
import android.print.PrintManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.velrirex.ui.theme.MomoBlue
import java.io.File

/**
 * Stateless apart from the menu's open flag. The bookmark branch is chosen by isCurrentBookmarked
 * as passed in for this composition, not by searching inBookBookmarks. fileType is read only by
 * Share, while the badge and print entry follow which of epubBook or pdfRenderer is set.
 */
@Composable
internal fun MomoReaderTopBarContent(
    docTitle: String, fileType: String?, currentTheme: MutableState<ReaderTheme>,
    effectiveFullscreen: Boolean, localFullscreen: MutableState<Boolean>,
    onToggleFullscreen: () -> Unit, showSearchOverlay: MutableState<Boolean>,
    showTocSheet: MutableState<Boolean>, showSettingsSheet: MutableState<Boolean>,
    epubBook: MutableState<EpubBook?>, pdfRenderer: MutableState<MomoPdfRenderer?>,
    showPageTextSheet: MutableState<Boolean>,
    currentUnitIndex: MutableIntState, inBookBookmarks: MutableState<List<ReaderBookmark>>,
    preferences: MomoReaderPreferences, docId: String, isCurrentBookmarked: Boolean,
    file: File, context: Context, onClose: () -> Unit,
    onOpenAISummary: (String) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back
        IconButton(onClick = onClose) { CloseIcon(currentTheme) }

        // Title + type badge
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge says EPUB in the theme blue only when epubBook is non-null; in every
                // other case it says PDF in red, including when neither a book nor a renderer is
                // loaded yet.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (epubBook.value != null) MomoBlue else Color(0xFFDC2626))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                ) {
                    Text(
                        if (epubBook.value != null) "EPUB" else "PDF",
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(6.dp))
                // The parent Column has weight 1f, so the title takes whatever width the
                // fixed-size buttons leave and is cut to one line with an ellipsis.
                Text(
                    docTitle,
                    color = currentTheme.value.textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Search
        IconButton(onClick = { showSearchOverlay.value = true }) { SearchIcon(currentTheme) }
        // TOC
        IconButton(onClick = { showTocSheet.value = true }) { TocIcon(currentTheme) }
        // Settings
        IconButton(onClick = { showSettingsSheet.value = true }) { SettingsIcon(currentTheme) }
        // Bookmark toggle
        IconButton(
            onClick = {
                if (isCurrentBookmarked) {
                    // Only the first bookmark whose position equals the current unit index is
                    // removed. If none matches, nothing is removed, but the list is still reloaded
                    // and the toast still shows.
                    inBookBookmarks.value.find { it.position == currentUnitIndex.intValue }
                        ?.let { b -> preferences.removeBookmark(docId, b.id) }
                    // The list is reloaded from preferences instead of being edited in place, so
                    // the state shows exactly what preferences return after the change.
                    inBookBookmarks.value = preferences.getBookmarks(docId)
                    Toast.makeText(context, "Marque-page retiré", Toast.LENGTH_SHORT).show()
                } else {
                    // Example: for an EPUB at index 2 whose chapter is missing or has no title,
                    // the title is "Chapitre 3". For a PDF at index 4, both the title and the
                    // preview are "Page 5".
                    val bm = ReaderBookmark(
                        position = currentUnitIndex.intValue,
                        title = if (epubBook.value != null) {
                            epubBook.value!!.chapters.getOrNull(currentUnitIndex.intValue)?.title
                                ?: "Chapitre ${currentUnitIndex.intValue + 1}"
                        } else "Page ${currentUnitIndex.intValue + 1}",
                        previewText = if (epubBook.value != null) {
                            // The preview holds at most the first 60 characters of the chapter's
                            // plain text. It is an empty string when the index falls outside the
                            // chapter list.
                            epubBook.value!!.chapters.getOrNull(currentUnitIndex.intValue)?.plainText?.take(60) ?: ""
                        } else "Page ${currentUnitIndex.intValue + 1}",
                    )
                    // This branch adds a new bookmark without checking the list for one at the
                    // same position. Only isCurrentBookmarked keeps a second one from being added.
                    preferences.addBookmark(docId, bm)
                    inBookBookmarks.value = preferences.getBookmarks(docId)
                    Toast.makeText(context, "Marque-page ajouté ★", Toast.LENGTH_SHORT).show()
                }
            },
        ) { BookmarkIcon(isCurrentBookmarked, currentTheme) }
        // Page text (PDF)
        if (pdfRenderer.value != null) {
            // Shown only while a PDF renderer is loaded, since the page-text sheet applies to PDF
            // pages.
            IconButton(onClick = { showPageTextSheet.value = true }) { TextIcon(currentTheme) }
        }
        // Fullscreen toggle
        IconButton(onClick = {
            onToggleFullscreen()
            localFullscreen.value = !localFullscreen.value
        }) { FullscreenIcon(effectiveFullscreen, currentTheme) }

        // More menu
        var showMoreMenu by remember { mutableStateOf(false) }
        // The Box anchors the dropdown to the More button, so the menu opens next to it.
        Box {
            IconButton(onClick = { showMoreMenu = true }) { MoreIcon(currentTheme) }
            // The menu's open flag is remembered locally. It is reset by a dismiss request or by
            // an item that clears it before acting.
            DropdownMenu(expanded = showMoreMenu, onDismissRequest = { showMoreMenu = false }) {
                // The menu is closed before the callback runs. The callback receives the file's
                // absolute path, not the document id.
                DropdownMenuItem(
                    leadingIcon = { Icon(Icons.Default.Info, null, Modifier.size(18.dp)) },
                    text = { Text("AI Summary") },
                    onClick = {
                        showMoreMenu = false
                        onOpenAISummary(file.absolutePath)
                    },
                )
                DropdownMenuItem(
                    leadingIcon = { Icon(Icons.Default.Share, null, Modifier.size(18.dp)) },
                    text = { Text("Share") },
                    onClick = {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            // Only a fileType exactly equal to "pdf" gives application/pdf. Any
                            // other value, null included, is sent as application/epub+zip.
                            type = if (fileType == "pdf") "application/pdf" else "application/epub+zip"
                            // FileProvider turns the file into a content URI under the given
                            // authority. getUriForFile throws IllegalArgumentException if the file
                            // lies outside the paths configured for that provider.
                            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.velrirex.fileprovider", file))
                            // The read grant lets the app chosen in the chooser open the content
                            // URI without its own storage access.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(shareIntent, "Share"))
                    },
                )
                // Printing hands the PDF file to the system print service as it stands.
                if (pdfRenderer.value != null) {
                    // The print job is named after the file. A null attributes argument lets the
                    // print dialog start from its default settings.
                    DropdownMenuItem(
                        leadingIcon = { Icon(Icons.Default.Print, null, Modifier.size(18.dp)) },
                        text = { Text("Imprimer") },
                        onClick = {
                            showMoreMenu = false
                            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                            printManager.print(file.name, PdfPrintAdapter(file), null)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun CloseIcon(theme: MutableState<ReaderTheme>) {
    // The close icon is 22dp, slightly larger than the 20dp used by the other top-bar icons.
    Icon(Icons.Default.Close, "Close", tint = theme.value.textColor, modifier = Modifier.size(22.dp))
}
@Composable
private fun SearchIcon(theme: MutableState<ReaderTheme>) {
    Icon(Icons.Default.Search, "Search", tint = theme.value.textColor, modifier = Modifier.size(20.dp))
}
@Composable
private fun TocIcon(theme: MutableState<ReaderTheme>) {
    Icon(Icons.Default.List, "TOC", tint = theme.value.textColor, modifier = Modifier.size(20.dp))
}
@Composable
private fun SettingsIcon(theme: MutableState<ReaderTheme>) {
    Icon(Icons.Default.Settings, "Settings", tint = theme.value.textColor, modifier = Modifier.size(20.dp))
}
@Composable
private fun BookmarkIcon(bookmarked: Boolean, theme: MutableState<ReaderTheme>) {
    // A bookmarked page gets a filled star in a fixed amber tint that ignores the theme. Otherwise
    // an outlined star is drawn in the theme's text color.
    Icon(
        if (bookmarked) Icons.Default.Star else Icons.Default.StarBorder,
        "Bookmark",
        tint = if (bookmarked) Color(0xFFf5a623) else theme.value.textColor,
        modifier = Modifier.size(20.dp),
    )
}
@Composable
private fun TextIcon(theme: MutableState<ReaderTheme>) {
    Icon(Icons.Default.TextFields, "Text", tint = theme.value.textColor, modifier = Modifier.size(20.dp))
}
@Composable
private fun FullscreenIcon(active: Boolean, theme: MutableState<ReaderTheme>) {
    // When active is true the icon shows exit-fullscreen. The caller passes effectiveFullscreen
    // here, not localFullscreen, so the icon follows the combined fullscreen state.
    Icon(
        if (active) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
        "Fullscreen", tint = theme.value.textColor, modifier = Modifier.size(20.dp),
    )
}
@Composable
private fun MoreIcon(theme: MutableState<ReaderTheme>) {
    // The vertical-dots icon opens the More menu defined in the top bar.
    Icon(Icons.Default.MoreVert, "More", tint = theme.value.textColor, modifier = Modifier.size(20.dp))
}
