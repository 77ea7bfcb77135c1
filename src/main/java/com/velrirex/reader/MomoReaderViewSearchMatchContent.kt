/*
 * Renders one search hit and routes its actions outward: the open button hands the context and
 * match to jumpToMatch, while both summary buttons build a prompt string from the file name and
 * match fields and pass it to onOpenAISummary. The snippet colour is read from currentTheme.value
 * during composition, so changing that state redraws the text in the new theme colour.
 */
package com.velrirex.reader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Output
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoMuted
import java.io.File

// One search result: header with label and actions, then a two-line snippet.
@Composable
fun MomoReaderViewSearchMatchContent(
    match: MomoSearchMatch,
    context: Context,
    onOpenAISummary: (String) -> Unit,
    file: File,
    currentTheme: MutableState<ReaderTheme>
) {
    // The 8 dp padding surrounds the whole card, and Top with Start anchor the header and snippet
    // to the top-left corner.
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header line
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: label
            Text(
                text = match.label,
                color = MomoBlue,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )

            // Right: count + action icons
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count shows only when countOnUnit is above 1. For 3 it reads "3 fois", and
                // for 0 or 1 nothing is drawn.
                if (match.countOnUnit > 1) {
                    // The end padding of 4 dp keeps the count text from touching the first icon
                    // button.
                    Text(
                        text = "${match.countOnUnit} fois",
                        color = MomoMuted,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(end = 4.dp)
                    )
                }

                // Open unit
                IconButton(onClick = { jumpToMatch(context, match, onClose = {}) }, modifier = Modifier.size(24.dp)) {
                    // jumpToMatch gets an empty onClose lambda, so nothing runs here after the
                    // jump. Each 14 dp icon sits inside a 24 dp button.
                    Icon(Icons.Default.Output, contentDescription = "Ouvrir", tint = MomoBlue, modifier = Modifier.size(14.dp))
                }

                // Summary pre-tab
                IconButton(onClick = { onOpenAISummary("${file.name}: ${match.label}\n${match.snippet}") }, modifier = Modifier.size(24.dp)) {
                    // The prompt is the file name, label, a newline and then the snippet, for
                    // example "book.epub: Chapitre 3\n…snippet…".
                    Icon(Icons.Default.Book, contentDescription = "Résumé IA (pré-onglet)", tint = MomoBlue, modifier = Modifier.size(14.dp))
                }

                // AI full summary
                IconButton(onClick = { onOpenAISummary("${file.name}: ${match.label}") }, modifier = Modifier.size(24.dp)) {
                    // Only the file name and label are sent here. The two summary buttons differ
                    // only in whether the snippet line is appended, and onOpenAISummary receives a
                    // plain string with no flag saying which button was pressed.
                    Icon(Icons.Default.AutoAwesome, contentDescription = "Résumé IA (ensemble du livre)", tint = MomoBlue, modifier = Modifier.size(14.dp))
                }
            }
        }

        // Snippet preview
        Text(
            text = match.snippet,
            color = currentTheme.value.textColor,
            fontSize = 12.sp,
            maxLines = 2
        )
    }
}
