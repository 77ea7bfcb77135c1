/*
 * Shows the text of one PDF page in a bottom sheet, in one of three states chosen in order: a
 * spinner while isExtracting is true, a notice when the text is blank, and otherwise the text
 * inside a SelectionContainer so it can be selected and copied. The sheet only renders; the caller
 * sets isExtracting, supplies pageText and closes the sheet through onDismiss.
 */
package com.velrirex.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoMuted

/**
 * The text layer of the current PDF page, selectable so it can be copied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReaderPageTextSheet(
    pageNumber: Int,
    pageText: String,
    isExtracting: Boolean,
    currentTheme: MutableState<ReaderTheme>,
    onDismiss: () -> Unit
) {
    val theme = currentTheme.value
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = theme.barColor) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            Text("Texte de la page $pageNumber", color = theme.textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // While extracting, whatever pageText holds is ignored, so a blank value cannot show
            // the no-text notice before extraction has finished.
            when {
                isExtracting -> {
                    CircularProgressIndicator(color = MomoBlue, modifier = Modifier.padding(16.dp))
                    Text("Extraction du texte…", color = MomoMuted)
                }
                // isBlank also counts whitespace-only text as empty, so a page whose text layer
                // holds only spaces or line breaks gets the notice.
                pageText.isBlank() -> Text("Aucun texte sur cette page (document scanné ?)", color = MomoMuted, modifier = Modifier.padding(top = 12.dp))
                else -> SelectionContainer {
                    // heightIn caps the text at 480 dp, and verticalScroll lets longer text scroll
                    // inside that cap instead of stretching the sheet.
                    Text(
                        pageText,
                        color = theme.textColor, fontSize = 14.sp,
                        modifier = Modifier.padding(top = 12.dp).heightIn(max = 480.dp).verticalScroll(rememberScrollState())
                    )
                }
            }
        }
    }
}
