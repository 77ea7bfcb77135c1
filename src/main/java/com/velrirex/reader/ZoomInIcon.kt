/*
 * Draws an 18 dp zoom-in icon tinted with the current theme's text colour. Because the theme state
 * is read here, a theme change redraws it.
 */
package com.velrirex.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ZoomInIcon(currentTheme: MutableState<ReaderTheme>) {
    // "Zoom +" is passed as the content description, which accessibility services announce for the
    // icon.
    Icon(Icons.Rounded.ZoomIn, "Zoom +", Modifier.size(18.dp), tint = currentTheme.value.textColor)
}
