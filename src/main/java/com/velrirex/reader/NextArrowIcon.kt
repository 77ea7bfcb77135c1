/*
 * Draws the reader's forward arrow. It uses the theme's text colour while a later unit exists and
 * a muted tint on the last unit.
 */
package com.velrirex.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velrirex.ui.theme.MomoMuted

@Composable
internal fun NextArrowIcon(totalUnits: Int, currentUnitIndex: MutableIntState, currentTheme: MutableState<ReaderTheme>) {
    // With 5 units, indices 0 to 3 get the theme colour and index 4 is muted; with 0 units it is
    // always muted.
    Icon(
        Icons.AutoMirrored.Rounded.ArrowForward, "Suivant",
        tint = if (currentUnitIndex.intValue < totalUnits - 1) currentTheme.value.textColor else MomoMuted
    )
}
