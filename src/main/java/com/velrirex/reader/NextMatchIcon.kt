/*
 * Draws the rounded next-result icon, tinted with the current reader theme's text colour.
 */
package com.velrirex.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

    @Composable
    internal fun NextMatchIcon(
        currentTheme: MutableState<ReaderTheme>,
    ) {
        Icon(
            Icons.Rounded.NavigateNext,
            "Page résultat suivante",
            tint = currentTheme.value.textColor
        )
    }
