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
 * The state holders belong to the caller, and this bar both reads and writes them.
 */
class ReaderPagerBar(
    private val totalUnits: Int,
    private val currentUnitIndexDelegate: MutableIntState,
    private val currentThemeDelegate: MutableState<ReaderTheme>,
    private val epubBookDelegate: MutableState<EpubBook?>,
    private val pdfRendererDelegate: MutableState<MomoPdfRenderer?>,
    private val pdfScaleDelegate: MutableFloatState
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // The click re-checks the bound, so the index never drops below 0. The icon dims
                // to alpha 0.2 when the button is disabled.
                IconButton(
                    onClick = {
                        if (currentUnitIndexDelegate.intValue > 0) currentUnitIndexDelegate.intValue = currentUnitIndexDelegate.intValue - 1
                    },
                    enabled = currentUnitIndexDelegate.intValue > 0,
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Précédent", tint = if (currentUnitIndexDelegate.intValue > 0) currentThemeDelegate.value.textColor.copy(alpha = 0.7f) else currentThemeDelegate.value.textColor.copy(alpha = 0.2f))
                    }
                )
                val epub = epubBookDelegate.value
                // The index is zero-based but the label is one-based, so index 0 of 12 reads "1 /
                // 12". An EPUB counts chapters and anything else counts pages.
                val pageLabel = if (epub != null) "Chapitre ${currentUnitIndexDelegate.intValue + 1} / $totalUnits" else "Page ${currentUnitIndexDelegate.intValue + 1} / $totalUnits"
                Text(
                    text = pageLabel,
                    color = currentThemeDelegate.value.textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                val pdfRenderer = pdfRendererDelegate.value
                // Zoom controls, only shown for PDF documents
                if (pdfRenderer != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Zoom goes down in 0.25 steps and never below 1f, so 1.25 becomes 1.0 and
                        // stays there.
                        IconButton(
                            onClick = {
                                pdfScaleDelegate.floatValue = (pdfScaleDelegate.floatValue - 0.25f).coerceAtLeast(1f)
                            },
                            modifier = Modifier.size(32.dp),
                            content = {
                                Icon(Icons.Default.Remove, contentDescription = "Dézoomer", tint = currentThemeDelegate.value.textColor)
                            }
                        )
                        // The percentage is truncated, so a scale of 1.25 reads "125%".
                        Text(
                            text = "${(pdfScaleDelegate.floatValue * 100).toInt()}%",
                            color = currentThemeDelegate.value.textColor,
                            fontSize = 11.sp
                        )
                        // Zoom goes up in 0.25 steps and is capped at 3.5f, which shows as 350%.
                        IconButton(
                            onClick = {
                                pdfScaleDelegate.floatValue = (pdfScaleDelegate.floatValue + 0.25f).coerceAtMost(3.5f)
                            },
                            modifier = Modifier.size(32.dp),
                            content = {
                                Icon(Icons.Default.Add, contentDescription = "Zoomer", tint = currentThemeDelegate.value.textColor)
                            }
                        )
                    }
                }
                // The index stops at totalUnits - 1. With zero units the condition is never true,
                // so the button stays disabled.
                IconButton(
                    onClick = {
                        if (currentUnitIndexDelegate.intValue < totalUnits - 1) {
                            currentUnitIndexDelegate.intValue = currentUnitIndexDelegate.intValue + 1
                        }
                    },
                    enabled = currentUnitIndexDelegate.intValue < totalUnits - 1,
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Suivant", tint = if (currentUnitIndexDelegate.intValue < totalUnits - 1) currentThemeDelegate.value.textColor.copy(alpha = 0.7f) else currentThemeDelegate.value.textColor.copy(alpha = 0.2f))
                    }
                )
            }
            // With one unit the range would be 0f..0f, so the slider is left out entirely.
            if (totalUnits > 1) {
                // Steps count the stops between the ends, so totalUnits - 2 gives one stop per
                // unit: 5 units span 0..4 with 3 steps, stopping at 0, 1, 2, 3, 4, and toInt()
                // then reads an exact index.
                Slider(value = currentUnitIndexDelegate.intValue.toFloat(), onValueChange = {
                    currentUnitIndexDelegate.intValue = it.toInt()
                }, modifier = Modifier.fillMaxWidth(), valueRange = 0f..(totalUnits - 1).toFloat(), steps = (totalUnits - 2).coerceAtLeast(0), colors = SliderDefaults.colors(thumbColor = MomoBlue, activeTrackColor = MomoBlue, inactiveTrackColor = currentThemeDelegate.value.dividerColor))
            }
        }
    }
}
