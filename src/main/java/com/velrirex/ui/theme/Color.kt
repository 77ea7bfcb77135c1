/*
 * Declares a fixed palette of fully opaque colors as ARGB literals; the theme's light color scheme
 * maps several of them onto Material color roles.
 */
package com.velrirex.ui.theme

import androidx.compose.ui.graphics.Color

val MomoNavy = Color(0xFF0F2456)
val MomoBlue = Color(0xFF246DF0)
val MomoBlueLight = Color(0xFF10A8F9)
val MomoGreen = Color(0xFF43D66D)
val MomoChrome = Color(0xFFF3F6FF)
val MomoInk = Color(0xFF1C3158)
val MomoMuted = Color(0xFF8391AA)
val MomoLine = Color(0xFFE5EAF5)
val MomoSurface = Color(0xFFF9FBFF)
val MomoWhite = Color(0xFFFFFFFF)
