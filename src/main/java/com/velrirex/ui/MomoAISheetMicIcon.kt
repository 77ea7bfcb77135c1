/*
 * Draws a 20dp microphone icon whose glyph, screen-reader label and tint all switch on the single
 * isListening flag.
 */
package com.velrirex.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velrirex.ui.theme.MomoBlue

/**
 * Stateless, so it redraws whenever the caller passes a new isListening value.
 */
@Composable
internal fun MomoAISheetMicIcon(isListening: Boolean) {
            // While listening it shows MicOff in white, labelled as stopping listening; otherwise
            // it shows Mic in MomoBlue, labelled as speaking to MOMO AI.
            Icon(
                imageVector        = if (isListening) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                contentDescription = if (isListening) "Arrêter l'écoute" else "Parler à MOMO AI",
                tint               = if (isListening) Color.White else MomoBlue,
                modifier           = Modifier.size(20.dp)
            )
}
