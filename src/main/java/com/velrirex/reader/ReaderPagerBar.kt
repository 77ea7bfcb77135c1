/*
 * Draws a reader's bottom navigation bar with Jetpack Compose: back and forward buttons, a
 * position label, PDF zoom controls and a slider for jumping to any unit. The bar holds no state
 * of its own. It reads and writes the Compose state holders passed to its constructor, so any
 * other composable reading currentUnitIndex or pdfScale recomposes when the bar changes them. The
 * bar is rendered by calling an instance as a composable function.
 */
package com.velrirex.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.ui.theme.MomoBlue

/**
 * currentUnitIndex is zero-based and valid from 0 to totalUnits - 1. totalUnits is a plain Int, so
 * changing it needs a new instance. epubBook and pdfRenderer are read only for their null state,
 * which picks the label wording and whether zoom is shown.
 */
class ReaderPagerBar(
    private val totalUnits: Int,
    private val currentUnitIndex: MutableIntState,
    private val currentTheme: MutableState<ReaderTheme>,
    private val epubBook: MutableState<EpubBook?>,
    private val pdfRenderer: MutableState<MomoPdfRenderer?>,
    private val pdfScale: MutableFloatState
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // Back is disabled and its icon dimmed to alpha 0.2 at index 0. onClick repeats
                // the bound check, so the index never goes below 0.
                IconButton(
                    onClick = {
                        if (currentUnitIndex.intValue > 0) currentUnitIndex.intValue = currentUnitIndex.intValue - 1
                    },
                    enabled = currentUnitIndex.intValue > 0,
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Précédent", tint = if (currentUnitIndex.intValue > 0) currentTheme.value.textColor.copy(alpha = 0.7f) else currentTheme.value.textColor.copy(alpha = 0.2f))
                    }
                )
                val epub = epubBook.value
                // Shows the position one-based, so index 4 of 12 reads "5 / 12". It says
                // "Chapitre" when an EPUB is loaded and "Page" otherwise, including when both
                // epubBook and pdfRenderer are null.
                val pageLabel = if (epub != null) "Chapitre ${currentUnitIndex.intValue + 1} / $totalUnits" else "Page ${currentUnitIndex.intValue + 1} / $totalUnits"
                Text(
                    text = pageLabel,
                    color = currentTheme.value.textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                val renderer = pdfRenderer.value
                // Zoom controls, only shown for PDF documents
                if (renderer != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Zoom out steps down by 0.25 and is clamped at 1f, so 1.25 becomes 1.0
                        // and 1.0 stays 1.0. The page is never shown below its base size.
                        IconButton(
                            onClick = {
                                pdfScale.floatValue = (pdfScale.floatValue - 0.25f).coerceAtLeast(1f)
                            },
                            modifier = Modifier.size(32.dp),
                            content = {
                                Icon(Icons.Default.Remove, contentDescription = "Dézoomer", tint = currentTheme.value.textColor)
                            }
                        )
                        // The scale is shown as a truncated percentage, so 1.25 reads "125%".
                        Text(
                            text = "${(pdfScale.floatValue * 100).toInt()}%",
                            color = currentTheme.value.textColor,
                            fontSize = 11.sp
                        )
                        // Zoom in steps up by 0.25 and is capped at 3.5. Going from 1.0 to the cap
                        // takes ten presses.
                        IconButton(
                            onClick = {
                                pdfScale.floatValue = (pdfScale.floatValue + 0.25f).coerceAtMost(3.5f)
                            },
                            modifier = Modifier.size(32.dp),
                            content = {
                                Icon(Icons.Default.Add, contentDescription = "Zoomer", tint = currentTheme.value.textColor)
                            }
                        )
                    }
                }
                // Forward mirrors back and stops at totalUnits - 1. If totalUnits is 0, the check
                // 0 < -1 fails, so the button starts disabled.
                IconButton(
                    onClick = {
                        if (currentUnitIndex.intValue < totalUnits - 1) {
                            currentUnitIndex.intValue = currentUnitIndex.intValue + 1
                        }
                    },
                    enabled = currentUnitIndex.intValue < totalUnits - 1,
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Suivant", tint = if (currentUnitIndex.intValue < totalUnits - 1) currentTheme.value.textColor.copy(alpha = 0.7f) else currentTheme.value.textColor.copy(alpha = 0.2f))
                    }
                )
            }
            // The slider is drawn only when there is more than one unit, which avoids a 0..0
            // range. Setting steps to totalUnits - 2 gives one stop per unit: with 5 units the
            // range is 0..4 with 3 inner steps, so the stops are 0, 1, 2, 3 and 4. toInt truncates
            // the slider value to an index.
            if (totalUnits > 1) {
                Slider(value = currentUnitIndex.intValue.toFloat(), onValueChange = {
                    currentUnitIndex.intValue = it.toInt()
                }, modifier = Modifier.fillMaxWidth(), valueRange = 0f..(totalUnits - 1).toFloat(), steps = (totalUnits - 2).coerceAtLeast(0), colors = SliderDefaults.colors(thumbColor = MomoBlue, activeTrackColor = MomoBlue, inactiveTrackColor = currentTheme.value.dividerColor))
            }
        }
    }
}
