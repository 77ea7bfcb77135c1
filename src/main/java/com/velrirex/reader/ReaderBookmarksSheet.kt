/*
 * Shows the caller's bookmarks in a modal bottom sheet, one row each with a title, an optional
 * preview line and a delete button. Tapping a row passes that bookmark to onOpen, the bin passes
 * it to onRemove, and closing the sheet calls onDismiss. The sheet keeps no state of its own, so a
 * removed row disappears only when the caller passes a list without it. Colours come from the
 * theme held in currentTheme.
 */
package com.velrirex.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.ui.theme.MomoMuted

/**
 * The document's bookmarks, newest first: choosing one opens its unit, the bin removes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReaderBookmarksSheet(
    bookmarks: List<ReaderBookmark>,
    currentTheme: MutableState<ReaderTheme>,
    onOpen: (ReaderBookmark) -> Unit,
    onRemove: (ReaderBookmark) -> Unit,
    onDismiss: () -> Unit
) {
    // Reading .value here subscribes the sheet to the theme state, so a theme change elsewhere
    // recomposes it in the new colours.
    val theme = currentTheme.value
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = theme.barColor) {
        Text(
            "Marque-pages",
            color = theme.textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
        )
        // The message is added above the LazyColumn, which is still composed but has no rows, so
        // only the title and this line are visible.
        if (bookmarks.isEmpty()) {
            Text("Aucun marque-page", color = MomoMuted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
        }
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            // Keying rows by id keeps each row tied to its bookmark when a removal shifts the rows
            // below it; ids must be unique in the list, since LazyColumn throws on duplicate keys.
            items(bookmarks, key = { it.id }) { bookmark ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(bookmark) }.padding(start = 20.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the texts the width left after the delete button, so a long
                    // title wraps instead of pushing the bin off the row.
                    Column(Modifier.weight(1f)) {
                        Text(bookmark.title, color = theme.textColor, fontWeight = FontWeight.SemiBold)
                        // The preview is skipped when it is blank or just repeats the title; a
                        // bookmark titled "Chapitre 3" with the preview "Chapitre 3" shows one
                        // line only.
                        if (bookmark.previewText.isNotBlank() && bookmark.previewText != bookmark.title) {
                            Text(bookmark.previewText, color = MomoMuted, fontSize = 12.sp, maxLines = 2)
                        }
                    }
                    // The IconButton consumes its own tap, so removing a bookmark does not also
                    // fire the row's onOpen.
                    IconButton(onClick = { onRemove(bookmark) }) {
                        Icon(Icons.Default.Delete, "Supprimer le marque-page", tint = theme.textColor)
                    }
                }
            }
        }
    }
}
