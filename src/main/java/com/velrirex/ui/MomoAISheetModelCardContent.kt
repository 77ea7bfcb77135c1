/*
 * Renders the model card of the AI sheet: a header naming the selected model, its description, its
 * file size and a RAM line comparing the model's recommended RAM with the device total. The lower
 * area switches on the shared modelState: when it is READY, the card shows a ready badge and a
 * delete button; in any other state, it shows an import button that opens the given document
 * picker, with an optional status message below it. All state arrives as MutableState owned by the
 * caller, so the delete handler writes straight into it and every reader recomposes. The picker's
 * result is handled by the launcher's own callback, not by this card.
 */
package com.velrirex.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrirex.features.ai.AIModelState
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoAIModel
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoGreen
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted

/**
 * Declared on ColumnScope, so it can only be called inside a Column. isRamOk is used exactly as
 * passed and is never recomputed from totalRamMb and recommendedRamMb, so the colour of the RAM
 * line depends only on the caller.
 */
@Composable
internal fun ColumnScope.MomoAISheetModelCardContent(
    selectedModel: MutableState<MomoAIModel>,
    totalRamMb: Long,
    isRamOk: Boolean,
    modelState: MutableState<AIModelState>,
    aiManager: MomoAIManager,
    importStatusMessage: MutableState<String?>,
    filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading selectedModel.value here and below subscribes this card to it, so picking
            // another model recomposes the name, size and RAM figures at once.
            Text("Modèle sélectionné", color = MomoMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Surface(shape = RoundedCornerShape(6.dp), color = MomoGreen.copy(alpha = 0.12f)) {
                Text(
                    text = selectedModel.value.name,
                    color = MomoGreen,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }

        Spacer(Modifier.height(4.dp))

        Text(text = selectedModel.value.name, color = MomoInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The description is capped at two lines and ends in an ellipsis, so long descriptions
        // cannot push the buttons down.
        Text(
            text = selectedModel.value.description,
            color = MomoMuted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )

        Spacer(Modifier.height(8.dp))

        // Config ligne (Taille & RAM requise)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text("Taille du fichier", color = MomoMuted, fontSize = 10.sp)
                Text(selectedModel.value.sizeFormatted, color = MomoInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Column {
                Text("RAM requise / disponible", color = MomoMuted, fontSize = 10.sp)
                // With recommendedRamMb 4096 and totalRamMb 8192, this prints "4096 Mo / 8192 Mo".
                // The text is green when isRamOk is true and red otherwise.
                Text(
                    text = "${selectedModel.value.recommendedRamMb} Mo / $totalRamMb Mo",
                    color = if (isRamOk) MomoGreen else Color(0xFFE53935),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Only READY shows the installed view. Every other AIModelState value falls through to the
        // import button.
        if (modelState.value == AIModelState.READY) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Rounded.CheckCircle,
                        contentDescription = "Installé",
                        modifier = Modifier.size(16.dp),
                        tint = MomoGreen,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Prêt pour inférence locale", color = MomoGreen, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // The order matters. deleteModel runs first, and then modelState copies
                // aiManager.state, so this branch is re-chosen from the manager's state after
                // deletion. If that state is still READY, the card stays here. Clearing
                // importStatusMessage keeps an old import message from reappearing under the
                // import button.
                OutlinedButton(
                    onClick = {
                        aiManager.deleteModel(selectedModel.value)
                        modelState.value = aiManager.state
                        importStatusMessage.value = null
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text("Supprimer", fontSize = 12.sp)
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxWidth()) {
                Button(
                    onClick = {
                        // Launch the system document picker
                        filePickerLauncher.launch("*/*")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MomoBlue),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.FileUpload,
                        contentDescription = "Importer modèle IA",
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Importer .tflite depuis votre PC", fontSize = 12.sp)
                }

                // A null message hides this block, spacer included. An empty string still adds the
                // spacer and a blank line. The `?: ""` only satisfies the type checker, because a
                // MutableState value is not smart-cast after the null check.
                if (importStatusMessage.value != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = importStatusMessage.value ?: "",
                        color = if (modelState.value == AIModelState.READY) MomoGreen else MomoMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
