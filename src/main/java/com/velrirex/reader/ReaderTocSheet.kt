/*
 * Shows a contents list in a bottom sheet with totalUnits rows, labelled as EPUB chapters when
 * epubBook is set and as pages otherwise. Tapping a row writes its index into the shared
 * currentUnitIndex and then calls onDismiss. The caller reacts to the new index to show that unit.
 * The header button only calls onOpenBookmarks and displays the count it was given; closing the
 * sheet is left to the caller.
 */
package com.velrirex.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.ui.theme.MomoBlue

/**
 * Table of contents: the chapters of an EPUB, or the pages of a PDF. Choosing one shows it and
 * closes the sheet; the header also leads to the bookmarks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReaderTocSheet(
    epubBook: EpubBook?,
    totalUnits: Int,
    currentUnitIndex: MutableIntState,
    bookmarksCount: Int,
    currentTheme: MutableState<ReaderTheme>,
    onOpenBookmarks: () -> Unit,
    onDismiss: () -> Unit
) {
    // Reading the theme state here recomposes the sheet when the theme changes.
    val theme = currentTheme.value
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = theme.barColor) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Table des matières", color = theme.textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenBookmarks) { Text("Marque-pages ($bookmarksCount)", color = MomoBlue) }
        }
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            // The row count comes from totalUnits, not from the chapter list, so for an EPUB it
            // must not exceed epubBook.chapters.size or indexing throws.
            items(totalUnits) { i ->
                val label = if (epubBook != null) {
                    // A blank chapter title falls back to a one-based label, so index 0 becomes
                    // "Chapitre 1".
                    epubBook.chapters[i].title.ifBlank { "Chapitre ${i + 1}" }
                } else "Page ${i + 1}"
                // Each visible row reads the index state, so changing the current unit restyles
                // both the old and the new highlighted rows.
                val isCurrent = i == currentUnitIndex.intValue
                Text(
                    label,
                    color = if (isCurrent) MomoBlue else theme.textColor,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The index is written before onDismiss, so the change reaches the
                            // shared state even though the sheet then leaves composition.
                            currentUnitIndex.intValue = i
                            onDismiss()
                        }
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                )
            }
        }
    }
}
