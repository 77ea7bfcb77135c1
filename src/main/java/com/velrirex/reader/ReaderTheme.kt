/*
 * Defines three reader color themes, each pairing a display name with Compose colors for the
 * background, text, bars, surfaces and dividers. Background and text colors are also given as
 * "#RRGGBB" strings. fromName turns a stored name back into a theme.
 */
package com.velrirex.reader

import androidx.compose.ui.graphics.Color

enum class ReaderTheme(
    val displayName: String,
    val backgroundColor: Color,
    val textColor: Color,
    val barColor: Color,
    val surfaceColor: Color,
    val dividerColor: Color
) {
    CLAIR(
        displayName = "Clair",
        backgroundColor = Color(0xFFFFFFFF),
        textColor = Color(0xFF1E293B),
        barColor = Color(0xFFF8FAFC),
        surfaceColor = Color(0xFFF1F5F9),
        dividerColor = Color(0xFFE2E8F0)
    ),
    SEPIA(
        displayName = "Sépia",
        backgroundColor = Color(0xFFFBF0D9),
        textColor = Color(0xFF5F4B32),
        barColor = Color(0xFFF4E5C3),
        surfaceColor = Color(0xFFEFE0BC),
        dividerColor = Color(0xFFDFCC9F)
    ),
    SOMBRE(
        displayName = "Sombre",
        backgroundColor = Color(0xFF0F172A),
        textColor = Color(0xFFF1F5F9),
        barColor = Color(0xFF1E293B),
        surfaceColor = Color(0xFF334155),
        dividerColor = Color(0xFF334155)
    );

    /**
     * These strings are written out for each entry rather than derived from backgroundColor, so
     * changing a theme's Color also means updating its matching hex here.
     */
    val backgroundColorHex: String
        get() = when (this) {
            CLAIR -> "#FFFFFF"
            SEPIA -> "#FBF0D9"
            SOMBRE -> "#0F172A"
        }

    val textColorHex: String
        get() = when (this) {
            CLAIR -> "#1E293B"
            SEPIA -> "#5F4B32"
            SOMBRE -> "#F1F5F9"
        }

    companion object {
        fun fromName(name: String?): ReaderTheme {
            // Matches the enum constant name, not displayName, ignoring case: "sepia" gives SEPIA,
            // but "Sépia" gives CLAIR. Null or unknown names also fall back to CLAIR.
            return entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: CLAIR
        }
    }
}
