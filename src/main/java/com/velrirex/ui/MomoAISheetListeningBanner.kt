/*
 * Draws a banner shown during speech recognition: a tinted rounded surface holding a coloured
 * status dot, a status line and a stop button. The dot and the text both branch on whether
 * speechState is LISTENING. LISTENING gives a red dot and a prompt to speak in French, and every
 * other state gives a blue dot and a processing message. The banner only reads speechState and
 * passes the stop tap to the speech manager.
 */
package com.velrirex.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues

import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.SpeechRecognitionState
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoNavy

// ── Bandeau d'écoute ──────────────────────────────────────────────────────────

@Composable
private fun AnimatedVisibilityScope.MomoAISheetListeningBanner(
    speechManager: MomoSpeechManager,
    speechState: MutableState<SpeechRecognitionState>
) {
    // The AnimatedVisibilityScope receiver is not used in the body, but it means this banner can
    // only be called from inside AnimatedVisibility content.
    val shape  = RoundedCornerShape(10.dp)
    // The border uses the same blue at 30 % alpha while the fill uses 8 %, so the edge reads
    // darker than the inside.
    val border = BorderStroke(1.dp, MomoBlue.copy(alpha = .3f))
    Surface(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape  = shape,
        color  = MomoBlue.copy(alpha = .08f),
        border = border
    ) {
        // SpaceBetween keeps the status group at the start and the stop button at the end.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Grouping the dot and the text in an inner row makes SpaceBetween treat them as one
            // item, keeping them together at the start.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reading speechState.value here and in the text below makes both recompose
                // whenever the state changes.
                Box(
                    Modifier.size(10.dp).clip(CircleShape)
                        .background(
                            if (speechState.value == SpeechRecognitionState.LISTENING)
                                Color(0xFFE53935) else MomoBlue
                        )
                )
                // The 8 dp spacer keeps the status text from touching the dot.
                Spacer(Modifier.width(8.dp))
                Text(
                    text = when (speechState.value) {
                        // Only LISTENING gets the prompt; any other state falls to the processing
                        // text through else, matching the dot's blue branch, so both always agree.
                        SpeechRecognitionState.LISTENING ->
                            "🎙️ Écoute en cours… Parlez en français"
                        else -> "Traitement vocal en cours…"
                    },
                    fontSize   = 12.sp,
                    color      = MomoNavy,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Tapping only calls stopListening and never writes speechState, so the banner stays
            // up until that state is changed elsewhere.
            TextButton(
                onClick        = { speechManager.stopListening() },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                colors         = ButtonDefaults.textButtonColors(contentColor = Color(0xFFD32F2F)),
                content        = { Text("Arrêter", fontSize = 11.sp) }
            )
        }
    }
}
