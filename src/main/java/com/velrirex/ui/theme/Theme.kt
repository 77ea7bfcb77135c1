/*
 * Wraps composable content in MaterialTheme with a single light color scheme built from the
 * palette, so descendants read these colors through MaterialTheme.colorScheme.
 */
package com.velrirex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep lightColorScheme's default values.
 */
private val LightColorScheme = lightColorScheme(
    primary = MomoBlue,
    onPrimary = MomoWhite,
    secondary = MomoGreen,
    onSecondary = MomoNavy,
    tertiary = MomoNavy,
    background = MomoSurface,
    onBackground = MomoInk,
    surface = MomoWhite,
    onSurface = MomoInk
)

@Composable
fun VelriRexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        content = content
    )
}
