/*
 * Shows reading settings in a bottom sheet whose lower half depends on pdfScale. When it is null,
 * the sheet shows the EPUB text size and font controls; otherwise it shows a zoom stepper. Theme,
 * size and font are not changed here: each choice goes out through its callback, and the chips and
 * size label move only when the caller passes the new value back. Zoom instead goes through
 * getPdfScale and setPdfScale on the shared pdfScale state, so the stepper changes it directly.
 */
package com.velrirex.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading settings: theme, text size and font (EPUB), zoom (PDF, when pdfScale is given).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReaderSettingsSheet(
    currentTheme: MutableState<ReaderTheme>,
    fontSizeSp: Int,
    fontFamily: GenericFontFamily,
    pdfScale: MutableFloatState?,
    onThemeChange: (ReaderTheme) -> Unit,
    onFontSizeChange: (Int) -> Unit,
    onFontFamilyChange: (GenericFontFamily) -> Unit,
    onDismiss: () -> Unit
) {
    // The theme read here sets the sheet's colours and decides which theme chip is marked
    // selected.
    val theme = currentTheme.value
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = theme.barColor) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            Text("Réglages de lecture", color = theme.textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Thème", color = theme.textColor, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
            Row {
                // One chip for each ReaderTheme entry, in declaration order; since theme is itself
                // an entry, exactly one chip is shown selected.
                ReaderTheme.entries.forEach { option ->
                    FilterChip(
                        selected = option == theme,
                        onClick = { onThemeChange(option) },
                        label = { Text(option.displayName) },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
            // A null pdfScale is the only thing that chooses the text controls over the zoom
            // controls.
            if (pdfScale == null) {
                Text("Taille du texte", color = theme.textColor, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each tap lowers the size by 2 with a floor of 12; from 13, the result 11 is
                    // raised to 12.
                    IconButton(onClick = { onFontSizeChange((fontSizeSp - 2).coerceAtLeast(12)) }) {
                        Icon(Icons.Default.Remove, "Réduire le texte", tint = theme.textColor)
                    }
                    Text("$fontSizeSp px", color = theme.textColor)
                    // Each tap raises the size by 2 with a ceiling of 32; from 31, the result 33
                    // is lowered to 32.
                    IconButton(onClick = { onFontSizeChange((fontSizeSp + 2).coerceAtMost(32)) }) {
                        Icon(Icons.Default.Add, "Agrandir le texte", tint = theme.textColor)
                    }
                }
                Text("Police", color = theme.textColor, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                Row {
                    // Chips compare the passed fontFamily by equality, so if it is neither
                    // SansSerif nor Serif, neither chip is selected.
                    listOf(FontFamily.SansSerif to "Sans serif", FontFamily.Serif to "Serif").forEach { (family, label) ->
                        FilterChip(
                            selected = family == fontFamily,
                            onClick = { onFontFamilyChange(family) },
                            label = { Text(label) },
                            modifier = Modifier.padding(end = 8.dp)
                        )
                    }
                }
            } else {
                // Same steps and bounds as the pager bar: 100 % to 350 % by 25 %.
                Text("Zoom", color = theme.textColor, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Zoom steps down by 0.25 with a floor of 1.0; from 1.1, the result 0.85 is
                    // raised to 1.0.
                    IconButton(onClick = { setPdfScale(pdfScale, (getPdfScale(pdfScale) - 0.25f).coerceAtLeast(1f)) }) {
                        ZoomOutIcon(currentTheme)
                    }
                    // toInt truncates toward zero, so a scale of 2.75 shows as "275 %".
                    Text("${(getPdfScale(pdfScale) * 100).toInt()} %", color = theme.textColor)
                    // Zoom steps up by 0.25 with a ceiling of 3.5; from 3.4, the result 3.65 is
                    // lowered to 3.5.
                    IconButton(onClick = { setPdfScale(pdfScale, (getPdfScale(pdfScale) + 0.25f).coerceAtMost(3.5f)) }) {
                        ZoomInIcon(currentTheme)
                    }
                }
            }
        }
    }
}
