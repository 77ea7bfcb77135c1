package com.velrirex.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Placeholder of the AI sheet's question field. */
@Composable
internal fun MomoAISheetPlaceholder() {
    Text("Posez votre question à l'écrit...", fontSize = 12.sp)
}

/** Icon of the AI sheet's send button, drawn on the button's blue or muted background. */
@Composable
internal fun MomoAISheetSendIcon() {
    Icon(imageVector = Icons.Rounded.Send, contentDescription = "Envoyer", tint = Color.White, modifier = Modifier.size(16.dp))
}
